/*
 * Keeps two parallel lists of timestamps and values that share one index per point, in arrival
 * order. addDataPoint drops timestamps outside the window and throws once maxEntries points are
 * held; addTimeSeries replays another series through addDataPoint, so this series' window and
 * limit apply to the incoming points. computeSimple reorders the points by timestamp in place. The
 * DeduplicationMode is stored and returned, but none of the methods here branch on it.
 */
package io.imply.druid.timeseries;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.serde.utils.ImplyLongArrayList;
import io.imply.druid.timeseries.utils.ImplyDoubleArrayList;

import org.apache.druid.error.DruidException;
import org.joda.time.Interval;

/**
 * A series of (timestamp, value) points inside a visible window, holding at most maxEntries
 * points. Points outside the window are dropped.
 */
public class SimpleTimeSeries
{
  public enum DeduplicationMode
  {
    /**
     * Every point is kept, even when several share a timestamp.
     */
    NONE
  }

  private final ImplyLongArrayList timestamps;
  private final ImplyDoubleArrayList dataPoints;
  private final Interval window;
  private final int maxEntries;
  private final DeduplicationMode deduplicationMode;

  public SimpleTimeSeries(Interval window, int maxEntries, DeduplicationMode deduplicationMode)
  {
    this.timestamps = new ImplyLongArrayList();
    this.dataPoints = new ImplyDoubleArrayList();
    this.window = window;
    this.maxEntries = maxEntries;
    this.deduplicationMode = deduplicationMode;
  }

  /**
   * Builds a new exception on each call for the caller to throw; LatestTimeSeries uses it too.
   */
  public static DruidException tooManyEntries()
  {
    return DruidException.forPersona(DruidException.Persona.USER)
                         .ofCategory(DruidException.Category.UNCATEGORIZED)
                         .build(
                             "Exceed maximum number of entries allowed in the time series. "
                             + "Please consider increasing the limit using maxEntries paramter or reduce the input data");
  }

  public void addDataPoint(long timestamp, double dataPoint)
  {
    // The window test comes first, so dropped points never count toward maxEntries.
    if (!window.contains(timestamp)) {
      return;
    }
    // With maxEntries 2, a third in-window point throws and the list keeps the first two.
    if (timestamps.size() == maxEntries) {
      throw tooManyEntries();
    }
    timestamps.add(timestamp);
    dataPoints.add(dataPoint);
  }

  public void addTimeSeries(SimpleTimeSeries timeSeries)
  {
    // If the limit is hit partway through, the points copied before it stay added when the
    // exception propagates.
    for (int i = 0; i < timeSeries.size(); i++) {
      addDataPoint(timeSeries.timestamps.getLong(i), timeSeries.dataPoints.getDouble(i));
    }
  }

  /**
   * Orders the points by timestamp, keeping the arrival order of equal timestamps, and returns
   * this series.
   */
  public SimpleTimeSeries computeSimple()
  {
    // sortedOrder uses a stable merge sort: timestamps [30, 10, 30] give order [1, 0, 2], so the
    // two 30s keep their arrival order.
    final int[] order = timestamps.sortedOrder();
    final long[] sortedTimestamps = new long[order.length];
    final double[] sortedDataPoints = new double[order.length];
    for (int i = 0; i < order.length; i++) {
      sortedTimestamps[i] = timestamps.getLong(order[i]);
      sortedDataPoints[i] = dataPoints.getDouble(order[i]);
    }
    // Clearing and refilling keeps the same list objects, so lists already handed out by the
    // getters see the sorted order.
    timestamps.clear();
    timestamps.addElements(0, sortedTimestamps);
    dataPoints.clear();
    dataPoints.addElements(0, sortedDataPoints);
    return this;
  }

  public int size()
  {
    return timestamps.size();
  }

  @JsonProperty
  public ImplyLongArrayList getTimestamps()
  {
    return timestamps;
  }

  @JsonProperty
  public ImplyDoubleArrayList getDataPoints()
  {
    return dataPoints;
  }

  public Interval getWindow()
  {
    return window;
  }

  public int getMaxEntries()
  {
    return maxEntries;
  }

  public DeduplicationMode getDeduplicationMode()
  {
    return deduplicationMode;
  }
}
