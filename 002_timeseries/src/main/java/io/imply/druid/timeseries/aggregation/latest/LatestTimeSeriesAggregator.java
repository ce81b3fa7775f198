/*
 * Feeds each row into the one LatestTimeSeries object handed in by its factory, either merging a
 * whole series read from a column or adding one (time, value, version) point.
 */
package io.imply.druid.timeseries.aggregation.latest;

import io.imply.druid.timeseries.LatestTimeSeries;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.segment.BaseObjectColumnValueSelector;
import org.apache.druid.segment.ColumnValueSelector;

/**
 * Builds a latest series from time, data and version columns, skipping rows where any is null, or
 * merges the latest series of a column.
 */
public class LatestTimeSeriesAggregator implements Aggregator
{
  @Nullable
  private final ColumnValueSelector<?> timeSelector;
  @Nullable
  private final ColumnValueSelector<?> dataSelector;
  @Nullable
  private final ColumnValueSelector<?> versionSelector;
  @Nullable
  private final BaseObjectColumnValueSelector<?> timeseriesSelector;
  private final LatestTimeSeries timeSeries;

  public LatestTimeSeriesAggregator(
      @Nullable ColumnValueSelector<?> timeSelector,
      @Nullable ColumnValueSelector<?> dataSelector,
      @Nullable ColumnValueSelector<?> versionSelector,
      @Nullable BaseObjectColumnValueSelector<?> timeseriesSelector,
      LatestTimeSeries timeSeries
  )
  {
    this.timeSelector = timeSelector;
    this.dataSelector = dataSelector;
    this.versionSelector = versionSelector;
    this.timeseriesSelector = timeseriesSelector;
    this.timeSeries = timeSeries;
  }

  @Override
  public void aggregate()
  {
    // The series selector alone sets merge mode; the three raw selectors are null in that mode and
    // are never touched.
    if (timeseriesSelector != null) {
      // A row whose series object is null adds nothing.
      if (timeseriesSelector.getObject() != null) {
        timeSeries.addTimeSeries((LatestTimeSeries) timeseriesSelector.getObject());
      }
    } else if (!timeSelector.isNull() && !dataSelector.isNull() && !versionSelector.isNull()) {
      timeSeries.addDataPoint(timeSelector.getLong(), dataSelector.getDouble(), versionSelector.getLong());
    }
  }

  @Override
  public Object get()
  {
    // Returns the live series rather than a copy, so a later aggregate call changes what an
    // earlier get returned.
    return timeSeries;
  }

  @Override
  public float getFloat()
  {
    // A series has no single-number form, so both primitive getters throw.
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
