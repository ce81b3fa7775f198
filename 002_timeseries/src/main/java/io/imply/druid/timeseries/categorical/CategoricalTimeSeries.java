package io.imply.druid.timeseries.categorical;

import io.imply.druid.serde.utils.ImplyLongArrayList;
import io.imply.druid.timeseries.SimpleTimeSeries;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * A series of (timestamp, dictionary id) points holding at most maxEntries points. The ids belong
 * to a CategoricalDictionary kept beside the series.
 */
public class CategoricalTimeSeries
{
  private final ImplyLongArrayList timestamps = new ImplyLongArrayList();
  private final IntArrayList dictIds = new IntArrayList();
  private final int maxEntries;

  public CategoricalTimeSeries(int maxEntries)
  {
    this.maxEntries = maxEntries;
  }

  public void addDataPoint(long timestamp, int dictId)
  {
    // Throws once the series holds maxEntries points. A point is never dropped silently.
    if (timestamps.size() == maxEntries) {
      throw SimpleTimeSeries.tooManyEntries();
    }
    timestamps.add(timestamp);
    dictIds.add(dictId);
  }

  public void addTimeSeries(CategoricalTimeSeries timeSeries)
  {
    for (int i = 0; i < timeSeries.size(); i++) {
      // Appends in the other series' order, unsorted, and copies its ids as they are. Both series
      // must therefore use one dictionary.
      addDataPoint(timeSeries.timestamps.getLong(i), timeSeries.dictIds.getInt(i));
    }
  }

  /**
   * Orders the points by timestamp, keeping the arrival order of equal timestamps, and returns
   * this series.
   */
  public CategoricalTimeSeries compute()
  {
    // sortedOrder gives indices into timestamps. Both lists are rebuilt through those indices, so
    // each id stays with its timestamp.
    final int[] order = timestamps.sortedOrder();
    final long[] sortedTimestamps = new long[order.length];
    final int[] sortedDictIds = new int[order.length];
    for (int i = 0; i < order.length; i++) {
      sortedTimestamps[i] = timestamps.getLong(order[i]);
      sortedDictIds[i] = dictIds.getInt(order[i]);
    }
    timestamps.clear();
    timestamps.addElements(0, sortedTimestamps);
    dictIds.clear();
    dictIds.addElements(0, sortedDictIds);
    return this;
  }

  public int size()
  {
    return timestamps.size();
  }

  public ImplyLongArrayList getTimestamps()
  {
    return timestamps;
  }

  public IntArrayList getDictIds()
  {
    return dictIds;
  }

  public int getMaxEntries()
  {
    return maxEntries;
  }
}
