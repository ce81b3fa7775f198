/*
 * Reads and writes a categorical series at a given position of WritableMemory. Calls go init
 * first, then addDataPointBuffered or addTimeSeries, then computeCategoricalBuffered.
 */
package io.imply.druid.timeseries.categorical;

import io.imply.druid.timeseries.SimpleTimeSeries;

import javax.annotation.Nullable;

import org.apache.datasketches.memory.WritableMemory;

/**
 * Keeps a categorical series in a buffer: the point count (-1 until the first write), then
 * maxEntries timestamps, then maxEntries dictionary ids.
 */
public class CategoricalTimeSeriesFromByteBufferAdapter
{
  private final int maxEntries;

  public CategoricalTimeSeriesFromByteBufferAdapter(int maxEntries)
  {
    this.maxEntries = maxEntries;
  }

  public static int getIntermediateSize(int maxEntries)
  {
    // With maxEntries 10 the slot is 4 + 10 × (8 + 4) = 124 bytes.
    return Integer.BYTES + maxEntries * (Long.BYTES + Integer.BYTES);
  }

  public void init(WritableMemory mem, int position)
  {
    mem.putInt(position, -1);
  }

  public void addDataPointBuffered(WritableMemory mem, int position, long timestamp, int dictId)
  {
    // Math.max turns the unwritten marker -1 into 0 for the first point.
    final int size = Math.max(mem.getInt(position), 0);
    if (size == maxEntries) {
      throw SimpleTimeSeries.tooManyEntries();
    }
    // Point i's timestamp sits at position + 4 + 8i and its id at position + 4 + 8·maxEntries +
    // 4i; with maxEntries 10, point 2 uses offsets 20 and 92. The long casts keep these products
    // from overflowing int.
    mem.putLong(position + Integer.BYTES + (long) size * Long.BYTES, timestamp);
    mem.putInt(position + Integer.BYTES + (long) maxEntries * Long.BYTES + (long) size * Integer.BYTES, dictId);
    // The count goes up only after both values are written, and a full slot throws before anything
    // is written.
    mem.putInt(position, size + 1);
  }

  public void addTimeSeries(WritableMemory mem, int position, CategoricalTimeSeries timeSeries)
  {
    // Marks the slot as written even when the incoming series is empty, so the slot later reads
    // back as an empty series rather than null.
    mem.putInt(position, Math.max(mem.getInt(position), 0));
    for (int i = 0; i < timeSeries.size(); i++) {
      addDataPointBuffered(mem, position, timeSeries.getTimestamps().getLong(i), timeSeries.getDictIds().getInt(i));
    }
  }

  /**
   * The series in the slot, in arrival order, or null when nothing was written to it.
   */
  @Nullable
  public CategoricalTimeSeries computeCategoricalBuffered(WritableMemory mem, int position)
  {
    final int size = mem.getInt(position);
    if (size < 0) {
      return null;
    }
    final CategoricalTimeSeries timeSeries = new CategoricalTimeSeries(maxEntries);
    for (int i = 0; i < size; i++) {
      timeSeries.addDataPoint(
          mem.getLong(position + Integer.BYTES + (long) i * Long.BYTES),
          mem.getInt(position + Integer.BYTES + (long) maxEntries * Long.BYTES + (long) i * Integer.BYTES)
      );
    }
    return timeSeries;
  }
}
