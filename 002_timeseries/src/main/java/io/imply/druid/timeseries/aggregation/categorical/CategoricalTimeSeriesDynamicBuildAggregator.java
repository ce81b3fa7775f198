/*
 * Builds a categorical time series on the heap, one row at a time. Each aggregate call reads a
 * timestamp and a string value from the two selectors, maps the string to an integer id through
 * the shared dictionary, and appends the pair to a series created on first use. get wraps that
 * series with the same dictionary, so the ids can later be turned back into strings.
 */
package io.imply.druid.timeseries.aggregation.categorical;

import io.imply.druid.timeseries.categorical.CategoricalDictionary;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.segment.BaseLongColumnValueSelector;
import org.apache.druid.segment.BaseObjectColumnValueSelector;

public class CategoricalTimeSeriesDynamicBuildAggregator implements Aggregator
{
  private final BaseObjectColumnValueSelector<String> dimensionSelector;
  private final BaseLongColumnValueSelector timeSelector;
  private final CategoricalDictionary globalDictionary;

  private final int maxEntries;

  private CategoricalTimeSeries categoricalTimeSeries;

  public CategoricalTimeSeriesDynamicBuildAggregator(
      BaseObjectColumnValueSelector<String> dimensionSelector,
      BaseLongColumnValueSelector timeSelector,
      CategoricalDictionary globalDictionary,
      int maxEntries
  )
  {
    this.dimensionSelector = dimensionSelector;
    this.timeSelector = timeSelector;
    this.globalDictionary = globalDictionary;

    this.maxEntries = maxEntries;
  }

  @Override
  public void aggregate()
  {
    // A row with a null time is dropped before the series is created. If every row has a null
    // time, the series stays null and get returns null rather than an empty series.
    if (timeSelector.isNull()) {
      return;
    }

    if (categoricalTimeSeries == null) {
      categoricalTimeSeries = new CategoricalTimeSeries(maxEntries);
    }

    // The id comes from the global dictionary shared with the other aggregators, so the same
    // string gets the same id across them.
    categoricalTimeSeries.addDataPoint(timeSelector.getLong(), globalDictionary.getOrComputeId(dimensionSelector.getObject()));
  }

  @Nullable
  @Override
  public Object get()
  {
    if (categoricalTimeSeries == null) {
      return null;
    }

    // Unlike the merge aggregators, compute() is not called here; the series is wrapped as built.
    return new SerializableCategoricalTimeSeries(categoricalTimeSeries, globalDictionary);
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
    // Nothing to close
  }
}
