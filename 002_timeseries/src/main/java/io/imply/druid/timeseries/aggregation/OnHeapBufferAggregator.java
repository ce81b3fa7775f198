/*
 * Maps each buffer, by identity, to a table from position to the heap aggregator that init created
 * there. aggregate and get look the slot up, relocate moves the aggregator to its new slot, and
 * close closes all of them. init must come before aggregate or get for a slot, or the lookup
 * fails.
 */
package io.imply.druid.timeseries.aggregation;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.BufferAggregator;

/**
 * The buffer form of an aggregator whose state lives on the heap: each (buffer, position) slot
 * gets its own heap aggregator.
 */
public class OnHeapBufferAggregator implements BufferAggregator
{
  private final Supplier<Aggregator> aggregatorSupplier;
  /**
   * ByteBuffer's equals and hashCode depend on the buffer's remaining contents, which change as it
   * is written; an identity map keeps each buffer a stable key.
   */
  private final Map<ByteBuffer, Int2ObjectMap<Aggregator>> aggregators = new IdentityHashMap<>();

  public OnHeapBufferAggregator(Supplier<Aggregator> aggregatorSupplier)
  {
    this.aggregatorSupplier = aggregatorSupplier;
  }

  @Override
  public void init(ByteBuffer buf, int position)
  {
    // A new aggregator for each slot, so each group keeps its own state.
    aggregators.computeIfAbsent(buf, b -> new Int2ObjectOpenHashMap<>()).put(position, aggregatorSupplier.get());
  }

  @Override
  public void aggregate(ByteBuffer buf, int position)
  {
    aggregators.get(buf).get(position).aggregate();
  }

  @Nullable
  @Override
  public Object get(ByteBuffer buf, int position)
  {
    return aggregators.get(buf).get(position).get();
  }

  @Override
  public float getFloat(ByteBuffer buf, int position)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLong(ByteBuffer buf, int position)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void relocate(int oldPosition, int newPosition, ByteBuffer oldBuffer, ByteBuffer newBuffer)
  {
    // The old slot is removed, so the moved aggregator is listed once and close closes it only
    // once.
    final Aggregator aggregator = aggregators.get(oldBuffer).remove(oldPosition);
    aggregators.computeIfAbsent(newBuffer, b -> new Int2ObjectOpenHashMap<>()).put(newPosition, aggregator);
  }

  @Override
  public void close()
  {
    aggregators.values().forEach(slots -> slots.values().forEach(Aggregator::close));
    aggregators.clear();
  }
}
