/*
 * Keeps one double per bucket start in a sorted map and turns it into a simple series on get. In
 * raw mode a row counts only when its time and data are both non-null and its time is inside the
 * window. In merge mode every point of an incoming series is folded into the key with the same
 * timestamp.
 */
package io.imply.druid.timeseries.aggregation;

import io.imply.druid.timeseries.DownsamplingOperator;
import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;
import io.imply.druid.timeseries.TimeProperties;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.segment.BaseObjectColumnValueSelector;
import org.apache.druid.segment.ColumnValueSelector;
import org.joda.time.Interval;

/**
 * Combines, per bucket of the time properties, the values of the rows inside the window with the
 * downsampling operator; or merges downsampled series, bucket by bucket.
 */
public class DownsampledTimeSeriesAggregator implements Aggregator
{
  @Nullable
  private final ColumnValueSelector<?> timeSelector;
  @Nullable
  private final ColumnValueSelector<?> dataSelector;
  @Nullable
  private final BaseObjectColumnValueSelector<?> timeseriesSelector;
  private final Interval window;
  private final TimeProperties timeProperties;
  private final int maxEntries;
  private final DownsamplingOperator operator;
  /**
   * The TreeMap keeps keys in ascending order, so get adds points in time order.
   */
  private final TreeMap<Long, Double> buckets = new TreeMap<>();

  public DownsampledTimeSeriesAggregator(
      @Nullable ColumnValueSelector<?> timeSelector,
      @Nullable ColumnValueSelector<?> dataSelector,
      @Nullable BaseObjectColumnValueSelector<?> timeseriesSelector,
      Interval window,
      TimeProperties timeProperties,
      int maxEntries,
      DownsamplingOperator operator
  )
  {
    this.timeSelector = timeSelector;
    this.dataSelector = dataSelector;
    this.timeseriesSelector = timeseriesSelector;
    this.window = window;
    this.timeProperties = timeProperties;
    this.maxEntries = maxEntries;
    this.operator = operator;
  }

  @Override
  public void aggregate()
  {
    // The factory sets either this selector or both raw selectors, so when this is null the other
    // two are non-null.
    if (timeseriesSelector != null) {
      addTimeSeries(timeseriesSelector.getObject());
    } else if (!timeSelector.isNull() && !dataSelector.isNull() && window.contains(timeSelector.getLong())) {
      // Example with a one-hour period: rows at 10:05 and 10:40 both map to 10:00, so the second
      // value is combined with the first through operator.merge instead of adding a new key.
      buckets.merge(
          timeProperties.bucketStart(timeSelector.getLong()),
          operator.first(dataSelector.getDouble()),
          operator::merge
      );
    }
  }

  /**
   * Merges a downsampled series, a SimpleTimeSeriesContainer or null, into the buckets.
   */
  public void addTimeSeries(@Nullable Object container)
  {
    if (container == null || ((SimpleTimeSeriesContainer) container).isNull()) {
      return;
    }
    final SimpleTimeSeries timeSeries = ((SimpleTimeSeriesContainer) container).getSimpleTimeSeries();
    for (int i = 0; i < timeSeries.size(); i++) {
      // Timestamps are used as they are, not rounded, so points from two series meet only if both
      // were bucketed with the same time properties.
      buckets.merge(timeSeries.getTimestamps().getLong(i), timeSeries.getDataPoints().getDouble(i), operator::merge);
    }
  }

  @Override
  public Object get()
  {
    if (buckets.isEmpty()) {
      // With no buckets the result is a container of null rather than an empty series.
      return SimpleTimeSeriesContainer.createFromInstance(null);
    }
    // A new series is built on each call and the map is left as it is, so get may be called more
    // than once.
    final SimpleTimeSeries timeSeries = new SimpleTimeSeries(window, maxEntries, SimpleTimeSeries.DeduplicationMode.NONE);
    for (Map.Entry<Long, Double> bucket : buckets.entrySet()) {
      timeSeries.addDataPoint(bucket.getKey(), bucket.getValue());
    }
    return SimpleTimeSeriesContainer.createFromInstance(timeSeries);
  }

  @Override
  public float getFloat()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLong()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close()
  {
  }
}
