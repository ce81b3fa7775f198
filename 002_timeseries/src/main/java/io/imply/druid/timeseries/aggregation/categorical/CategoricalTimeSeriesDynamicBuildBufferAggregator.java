/*
 * Buffer-backed counterpart of the on-heap build aggregator. The series for each group lives in a
 * slot of a caller-owned ByteBuffer at a given position, and every read and write goes through one
 * adapter configured with maxEntries. Before each adapter call, the buffer is turned into writable
 * memory through the cache. A slot must be init'ed before aggregate or get touch it. aggregate
 * appends a (time, dictionary id) point to the slot, and get rebuilds a series from the slot and
 * pairs it with the shared dictionary.
 */
package io.imply.druid.timeseries.aggregation.categorical;

import io.imply.druid.timeseries.aggregation.BufferToWritableMemoryCache;
import io.imply.druid.timeseries.categorical.CategoricalDictionary;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeriesFromByteBufferAdapter;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.BufferAggregator;
import org.apache.druid.segment.BaseLongColumnValueSelector;
import org.apache.druid.segment.BaseObjectColumnValueSelector;

public class CategoricalTimeSeriesDynamicBuildBufferAggregator implements BufferAggregator
{
  private final BaseObjectColumnValueSelector<String> dimensionSelector;
  private final BaseLongColumnValueSelector timeSelector;
  private final CategoricalDictionary globalDictionary;
  /**
   * Called on every init, aggregate and get to turn the incoming ByteBuffer into the memory form
   * the adapter reads and writes.
   */
  private final BufferToWritableMemoryCache bufferToWritableMemoryCache;
  /**
   * One adapter serves every slot. The maxEntries given at construction applies to all positions;
   * per-slot data comes only from buf and position.
   */
  private final CategoricalTimeSeriesFromByteBufferAdapter categoricalTimeSeriesFromByteBufferAdapter;

  public CategoricalTimeSeriesDynamicBuildBufferAggregator(
      BaseObjectColumnValueSelector<String> dimensionSelector,
      BaseLongColumnValueSelector timeSelector,
      CategoricalDictionary globalDictionary,
      int maxEntries
  )
  {
    this.dimensionSelector = dimensionSelector;
    this.timeSelector = timeSelector;
    this.globalDictionary = globalDictionary;
    this.bufferToWritableMemoryCache = new BufferToWritableMemoryCache();
    this.categoricalTimeSeriesFromByteBufferAdapter = new CategoricalTimeSeriesFromByteBufferAdapter(maxEntries);
  }

  @Override
  public void init(ByteBuffer buf, int position)
  {
    // Must run for a position before aggregate or get use it, so the adapter has laid out the slot
    // before any point is added or read.
    categoricalTimeSeriesFromByteBufferAdapter.init(bufferToWritableMemoryCache.getMemory(buf), position);
  }

  @Override
  public void aggregate(ByteBuffer buf, int position)
  {
    // Rows with a null time leave the slot unchanged.
    if (timeSelector.isNull()) {
      return;
    }

    categoricalTimeSeriesFromByteBufferAdapter.addDataPointBuffered(
        bufferToWritableMemoryCache.getMemory(buf),
        position,
        timeSelector.getLong(),
        globalDictionary.getOrComputeId(dimensionSelector.getObject())
    );
  }

  @Nullable
  @Override
  public Object get(ByteBuffer buf, int position)
  {
    // The adapter may return null for a slot. That null is passed on, matching the on-heap
    // aggregator's result when it saw no row with a time.
    CategoricalTimeSeries categoricalTimeSeries =
        categoricalTimeSeriesFromByteBufferAdapter.computeCategoricalBuffered(
            bufferToWritableMemoryCache.getMemory(buf),
            position
        );

    if (categoricalTimeSeries == null) {
      return null;
    }

    // As in the on-heap build aggregator, the series is wrapped without calling compute(), whereas
    // the merge aggregators compute first.
    return new SerializableCategoricalTimeSeries(categoricalTimeSeries, globalDictionary);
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
  public void close()
  {
    // Nothing to close
  }
}
