/*
 * Buffer-backed counterpart of the on-heap merge aggregator. Each group's merged series lives in a
 * ByteBuffer slot at a given position and is reached through one adapter configured with
 * maxEntries, with the buffer turned into writable memory by the cache on every call. Callers must
 * init a slot first. aggregate takes each non-null input series, remaps it to the shared
 * dictionary if it was built with another dictionary object, and adds it into the slot. get
 * rebuilds the series from the slot, runs compute(), and wraps it with the shared dictionary, or
 * returns null.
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
import org.apache.druid.segment.BaseObjectColumnValueSelector;

public class CategoricalTimeSeriesMergeBufferAggregator implements BufferAggregator
{
  private final BaseObjectColumnValueSelector<SerializableCategoricalTimeSeries> timeseriesSelector;
  private final CategoricalDictionary globalDictionary;
  /**
   * Called on every init, aggregate and get to give the adapter writable memory over the passed
   * ByteBuffer.
   */
  private final BufferToWritableMemoryCache bufferToWritableMemoryCache;
  /**
   * One adapter serves all slots; maxEntries is fixed when the adapter is created and applies to
   * every position.
   */
  private final CategoricalTimeSeriesFromByteBufferAdapter categoricalTimeSeriesFromByteBufferAdapter;

  public CategoricalTimeSeriesMergeBufferAggregator(
      BaseObjectColumnValueSelector<SerializableCategoricalTimeSeries> timeseriesSelector,
      CategoricalDictionary globalDictionary,
      int maxEntries
  )
  {
    this.timeseriesSelector = timeseriesSelector;
    this.globalDictionary = globalDictionary;
    this.bufferToWritableMemoryCache = new BufferToWritableMemoryCache();
    this.categoricalTimeSeriesFromByteBufferAdapter = new CategoricalTimeSeriesFromByteBufferAdapter(maxEntries);
  }

  @Override
  public void init(ByteBuffer buf, int position)
  {
    // Must run for a position before aggregate or get, so the adapter has laid out the slot before
    // any series is added or read.
    categoricalTimeSeriesFromByteBufferAdapter.init(bufferToWritableMemoryCache.getMemory(buf), position);
  }

  @Override
  public void aggregate(ByteBuffer buf, int position)
  {
    // A null input leaves the slot unchanged.
    if (timeseriesSelector.getObject() == null) {
      return;
    }

    SerializableCategoricalTimeSeries serializableCategoricalTimeSeries = timeseriesSelector.getObject();
    // Identity check, not equality: any dictionary object other than globalDictionary triggers a
    // rebuild so the ids written into the slot share one id space.
    if (serializableCategoricalTimeSeries.getDictionary() != globalDictionary) {
      serializableCategoricalTimeSeries =
          CategoricalTimeSeriesAggregatorFactory.recreateStringTimeSeries(
              serializableCategoricalTimeSeries,
              globalDictionary
          );
    }

    // The whole input series is merged into the slot at position, rather than appended point by
    // point as in the build buffer aggregator.
    categoricalTimeSeriesFromByteBufferAdapter.addTimeSeries(
        bufferToWritableMemoryCache.getMemory(buf),
        position,
        serializableCategoricalTimeSeries.getTimeSeries()
    );
  }

  @Nullable
  @Override
  public Object get(ByteBuffer buf, int position)
  {
    // A null from the adapter is passed on as null without calling compute().
    CategoricalTimeSeries categoricalTimeSeries =
        categoricalTimeSeriesFromByteBufferAdapter.computeCategoricalBuffered(
            bufferToWritableMemoryCache.getMemory(buf),
            position
        );

    if (categoricalTimeSeries == null) {
      return null;
    }

    // As in the on-heap merge aggregator, compute() runs before wrapping, so the returned series
    // is the finalized merge.
    return new SerializableCategoricalTimeSeries(categoricalTimeSeries.compute(), globalDictionary);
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
