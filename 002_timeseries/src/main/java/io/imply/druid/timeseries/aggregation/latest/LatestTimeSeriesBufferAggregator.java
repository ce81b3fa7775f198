/*
 * Every call takes the buffer the host passes and turns it into WritableMemory through the
 * per-instance cache. It then hands that memory and the slot position to the adapter, which reads
 * and writes the series there. init must run on a slot before aggregate or get, because init
 * writes the adapter's starting state.
 */
package io.imply.druid.timeseries.aggregation.latest;

import io.imply.druid.timeseries.LatestTimeSeries;
import io.imply.druid.timeseries.LatestTimeSeriesFromByteBufferAdapter;
import io.imply.druid.timeseries.aggregation.BufferToWritableMemoryCache;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.BufferAggregator;
import org.apache.druid.segment.BaseObjectColumnValueSelector;
import org.apache.druid.segment.ColumnValueSelector;

/**
 * The buffer form of LatestTimeSeriesAggregator; the series lives in the buffer in the adapter's
 * layout.
 */
public class LatestTimeSeriesBufferAggregator implements BufferAggregator
{
  @Nullable
  private final ColumnValueSelector<?> timeSelector;
  @Nullable
  private final ColumnValueSelector<?> dataSelector;
  @Nullable
  private final ColumnValueSelector<?> versionSelector;
  @Nullable
  private final BaseObjectColumnValueSelector<?> timeseriesSelector;
  private final LatestTimeSeriesFromByteBufferAdapter adapter;
  /**
   * Held per aggregator and asked again on every call, because BufferAggregator receives the
   * buffer as an argument each time.
   */
  private final BufferToWritableMemoryCache bufferToWritableMemoryCache = new BufferToWritableMemoryCache();

  public LatestTimeSeriesBufferAggregator(
      @Nullable ColumnValueSelector<?> timeSelector,
      @Nullable ColumnValueSelector<?> dataSelector,
      @Nullable ColumnValueSelector<?> versionSelector,
      @Nullable BaseObjectColumnValueSelector<?> timeseriesSelector,
      LatestTimeSeriesFromByteBufferAdapter adapter
  )
  {
    this.timeSelector = timeSelector;
    this.dataSelector = dataSelector;
    this.versionSelector = versionSelector;
    this.timeseriesSelector = timeseriesSelector;
    this.adapter = adapter;
  }

  @Override
  public void init(ByteBuffer buf, int position)
  {
    adapter.init(bufferToWritableMemoryCache.getMemory(buf), position);
  }

  @Override
  public void aggregate(ByteBuffer buf, int position)
  {
    // Merge mode when the series selector was given; the raw selectors are null then and are never
    // read.
    if (timeseriesSelector != null) {
      if (timeseriesSelector.getObject() != null) {
        adapter.mergeSeriesBuffered(
            bufferToWritableMemoryCache.getMemory(buf),
            position,
            (LatestTimeSeries) timeseriesSelector.getObject()
        );
      }
    } else if (!timeSelector.isNull() && !dataSelector.isNull() && !versionSelector.isNull()) {
      // A row with a null in any of the three columns writes nothing to the slot.
      adapter.addDataPointBufferedWithVersion(
          bufferToWritableMemoryCache.getMemory(buf),
          position,
          timeSelector.getLong(),
          dataSelector.getDouble(),
          versionSelector.getLong()
      );
    }
  }

  @Override
  public Object get(ByteBuffer buf, int position)
  {
    // Builds the result from the slot's bytes through the adapter rather than keeping an object
    // between calls.
    return adapter.computeLatestTimeSeries(bufferToWritableMemoryCache.getMemory(buf), position, false);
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
  }
}
