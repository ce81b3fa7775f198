package io.imply.druid.timeseries.aggregation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.datasketches.memory.WritableMemory;

/**
 * Keeps the WritableMemory view of the last buffer asked for, so repeated calls with the same
 * buffer reuse one view.
 */
public class BufferToWritableMemoryCache
{
  private ByteBuffer buffer;
  private WritableMemory memory;

  public WritableMemory getMemory(ByteBuffer buffer)
  {
    // Buffers are compared by identity, so a different buffer object gets a new view even with
    // equal contents. The view is little-endian whatever the buffer's own order.
    if (buffer != this.buffer) {
      this.buffer = buffer;
      this.memory = WritableMemory.writableWrap(buffer, ByteOrder.LITTLE_ENDIAN);
    }
    return memory;
  }
}
