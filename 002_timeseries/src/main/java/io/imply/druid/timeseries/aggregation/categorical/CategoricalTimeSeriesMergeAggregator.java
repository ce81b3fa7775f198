/*
 * Merges already-built categorical series on the heap. Each row supplies a serialized series whose
 * ids are relative to its own dictionary. A series tied to a different dictionary object is
 * rebuilt against the shared one before it is added, so every added series uses one id space. get
 * runs compute() on the accumulated series and wraps the result with the shared dictionary. It
 * returns null if no non-null input was seen.
 */
package io.imply.druid.timeseries.aggregation.categorical;

import io.imply.druid.timeseries.categorical.CategoricalDictionary;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;

import javax.annotation.Nullable;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.segment.BaseObjectColumnValueSelector;

public class CategoricalTimeSeriesMergeAggregator implements Aggregator
{
  private final BaseObjectColumnValueSelector<SerializableCategoricalTimeSeries> timeseriesSelector;
  private final CategoricalDictionary globalDictionary;

  private final int maxEntries;

  private CategoricalTimeSeries categoricalTimeSeries;

  public CategoricalTimeSeriesMergeAggregator(
      BaseObjectColumnValueSelector<SerializableCategoricalTimeSeries> timeseriesSelector,
      CategoricalDictionary globalDictionary,
      int maxEntries
  )
  {
    this.timeseriesSelector = timeseriesSelector;
    this.globalDictionary = globalDictionary;
    this.maxEntries = maxEntries;
  }

  @Override
  public void aggregate()
  {
    // A null input is skipped before the series is created, so all-null input leaves get returning
    // null.
    if (timeseriesSelector.getObject() == null) {
      return;
    }

    if (categoricalTimeSeries == null) {
      categoricalTimeSeries = new CategoricalTimeSeries(maxEntries);
    }

    SerializableCategoricalTimeSeries serializableCategoricalTimeSeries = timeseriesSelector.getObject();
    // This is a reference comparison. Only the very same dictionary object skips the rebuild; an
    // equal but separate dictionary still goes through recreateStringTimeSeries so its ids are
    // remapped.
    if (serializableCategoricalTimeSeries.getDictionary() != globalDictionary) {
      serializableCategoricalTimeSeries =
          CategoricalTimeSeriesAggregatorFactory.recreateStringTimeSeries(
              serializableCategoricalTimeSeries,
              globalDictionary
          );
    }
    // After the rebuild, the incoming ids match globalDictionary, so adding them into the
    // accumulated series is consistent.
    categoricalTimeSeries.addTimeSeries(serializableCategoricalTimeSeries.getTimeSeries());
  }

  @Nullable
  @Override
  public Object get()
  {
    if (categoricalTimeSeries == null) {
      return null;
    }
    // compute() runs on each get, so get is where the merged series is finalized before it is
    // serialized with the shared dictionary.
    return new SerializableCategoricalTimeSeries(categoricalTimeSeries.compute(), globalDictionary);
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
