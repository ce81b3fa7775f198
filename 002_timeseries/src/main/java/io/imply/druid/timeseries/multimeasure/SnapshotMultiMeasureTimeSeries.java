package io.imply.druid.timeseries.multimeasure;

import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.Intervals;
import org.roaringbitmap.PeekableIntIterator;

/**
 * A class encapsulating a snapshot of a {@link MultiMeasureTimeSeries} state, limited to a fixed
 * number of entries.
 */
public class SnapshotMultiMeasureTimeSeries
{
  /**
   * Underlying the state used by the snapshot
   */
  private final MultiMeasureTimeSeries.State state;
  /**
   * size of the snapshot i.e. the number of (timestamp,value) entries that this snapshot represents
   */
  private final int size;

  /**
   * Instantiate a new snapshot of the underlying {@link MultiMeasureTimeSeries.State}
   *
   * @param state the underlying state to use for the snapshot
   * @param size  the size of the snapshot. Ideally the size of the state to ensure it is not changing
   */
  public SnapshotMultiMeasureTimeSeries(final MultiMeasureTimeSeries.State state, final int size)
  {
    // size should not exceed the State's row count. Rows at or beyond it are ignored by both
    // reads.
    this.state = state;
    this.size = size;
  }

  /**
   * Get the simple time series object for the specified measure name.
   * Returns a null type simple time series container in case either the measure name is not present
   * or there exists no time series data for that measure name.
   *
   * @param metricName measure name for which we need to read the time series for
   * @param maxEntries maximum entries which should be present in the simple time series object
   *
   * @return the simple time series container representing the time series for the measure name
   */
  public SimpleTimeSeriesContainer readSimpleTimeseries(final String metricName, final int maxEntries)
  {
    // A null container is returned both when the measure is absent and when no numeric value falls
    // within size, such as for a measure holding only strings.
    MultiMeasureTimeSeries.Timeseries timeseries = state.getMeasureNameToTimeseries().get(metricName);
    if (timeseries == null) {
      return SimpleTimeSeriesContainer.createFromInstance(null);
    }
    SimpleTimeSeries simpleTimeSeries = new SimpleTimeSeries(
        Intervals.ETERNITY,
        maxEntries,
        SimpleTimeSeries.DeduplicationMode.NONE
    );
    if (timeseries.getNumericalBitmap().getCardinality() > 0) {
      PeekableIntIterator intIterator = timeseries.getNumericalBitmap().getIntIterator();
      int valCounter = 0;

      // Bits come in ascending order, so the k-th bit pairs with the k-th value through
      // valCounter. The first index at or past size ends the read.
      while (intIterator.hasNext()) {
        final int tsIndex = intIterator.next();
        if (tsIndex >= size) {
          break;
        }
        simpleTimeSeries.addDataPoint(
            state.getTimestamps().getLong(tsIndex),
            timeseries.getNumericalValues().getDouble(valCounter)
        );
        valCounter++;
      }
    }
    if (simpleTimeSeries.size() == 0) {
      return SimpleTimeSeriesContainer.createFromInstance(null);
    }
    simpleTimeSeries = simpleTimeSeries.computeSimple();
    return SimpleTimeSeriesContainer.createFromInstance(simpleTimeSeries);
  }

  /**
   * Get the categorical time series object for the specified measure name.
   * Returns null in case either the measure name is not present
   * or there exists no time series data for that measure name.
   *
   * @param metricName measure name for which we need to read the time series for
   * @param maxEntries maximum entries which should be present in the categorical time series object
   *
   * @return the categorical time series representing the time series for the measure name
   */
  @Nullable
  public SerializableCategoricalTimeSeries readCategoricalTimeseries(final String metricName, final int maxEntries)
  {
    // Null is returned both when the measure is absent and when no categorical value falls within
    // size.
    MultiMeasureTimeSeries.Timeseries timeseries = state.getMeasureNameToTimeseries().get(metricName);
    if (timeseries == null) {
      return null;
    }
    CategoricalTimeSeries categoricalTimeSeries = new CategoricalTimeSeries(
        maxEntries
    );
    if (timeseries.getCategoricalBitmap().getCardinality() > 0) {
      PeekableIntIterator intIterator = timeseries.getCategoricalBitmap().getIntIterator();
      int valCounter = 0;

      while (intIterator.hasNext()) {
        final int tsIndex = intIterator.next();
        if (tsIndex >= size) {
          break;
        }
        // These ids belong to the State's dictionary, which is why that dictionary is paired with
        // the series below.
        int dictId = timeseries.getCategoryDictIds().getInt(valCounter);
        categoricalTimeSeries.addDataPoint(state.getTimestamps().getLong(tsIndex), dictId);
        valCounter++;
      }
    }
    if (categoricalTimeSeries.size() == 0) {
      return null;
    }
    categoricalTimeSeries = categoricalTimeSeries.compute();
    return new SerializableCategoricalTimeSeries(categoricalTimeSeries, state.getStringMeasuresDictionary());
  }

  public int getSize()
  {
    return size;
  }

  public MultiMeasureTimeSeries.State getState()
  {
    return state;
  }
}
