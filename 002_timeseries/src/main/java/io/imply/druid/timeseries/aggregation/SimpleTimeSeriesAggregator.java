/*
 * Adds each row into one SimpleTimeSeries that the factory creates for this aggregator. On get, it
 * wraps the result of computeSimple, or null for an empty series, in a container. The selectors
 * passed in fix the mode for the aggregator's lifetime.
 */
package io.imply.druid.timeseries.aggregation;

import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.segment.BaseObjectColumnValueSelector;
import org.apache.druid.segment.ColumnValueSelector;

/**
 * Builds a simple time series from a time and a data column, skipping rows where either is null,
 * or merges the series of a time-series column.
 */
public class SimpleTimeSeriesAggregator implements Aggregator
{
  @Nullable
  private final ColumnValueSelector<?> timeSelector;
  @Nullable
  private final ColumnValueSelector<?> dataSelector;
  @Nullable
  private final BaseObjectColumnValueSelector<?> timeseriesSelector;
  private final SimpleTimeSeries timeSeries;

  public SimpleTimeSeriesAggregator(
      @Nullable ColumnValueSelector<?> timeSelector,
      @Nullable ColumnValueSelector<?> dataSelector,
      @Nullable BaseObjectColumnValueSelector<?> timeseriesSelector,
      SimpleTimeSeries timeSeries
  )
  {
    this.timeSelector = timeSelector;
    this.dataSelector = dataSelector;
    this.timeseriesSelector = timeseriesSelector;
    this.timeSeries = timeSeries;
  }

  @Override
  public void aggregate()
  {
    // Merge mode: a value that is not a SimpleTimeSeriesContainer (null included), or a container
    // holding null, is ignored instead of failing the row.
    if (timeseriesSelector != null) {
      final Object value = timeseriesSelector.getObject();
      if (value instanceof SimpleTimeSeriesContainer && !((SimpleTimeSeriesContainer) value).isNull()) {
        timeSeries.addTimeSeries(((SimpleTimeSeriesContainer) value).getSimpleTimeSeries());
      }
    } else if (!timeSelector.isNull() && !dataSelector.isNull()) {
      // Raw mode, where the factory set both raw selectors; the row is used only when time and
      // data are both non-null.
      timeSeries.addDataPoint(timeSelector.getLong(), dataSelector.getDouble());
    }
  }

  @Override
  public Object get()
  {
    // An empty series gives a container of null, the same as the factory's combine.
    return SimpleTimeSeriesContainer.createFromInstance(timeSeries.size() == 0 ? null : timeSeries.computeSimple());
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
