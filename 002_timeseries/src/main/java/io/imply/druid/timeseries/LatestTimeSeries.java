/*
 * Keeps three parallel lists (bucket start, value, version) sharing one index per point.
 * addDataPoint drops timestamps outside the window, maps the rest to their bucket start and
 * appends; append either overwrites the last entry when the bucket matches and the version is
 * strictly higher, or adds a new entry. When the series is full and the point opens a new bucket,
 * tryCompaction first sorts and collapses all entries; if the series is still full, append throws
 * tooManyEntries. addTimeSeries needs identical windows, concatenates the other series and then
 * compacts.
 */
package io.imply.druid.timeseries;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.serde.utils.ImplyLongArrayList;
import io.imply.druid.timeseries.utils.ImplyDoubleArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.UOE;
import org.joda.time.Interval;

/**
 * A series that keeps, per bucket of its TimeProperties, the value of the highest version seen.
 * Points are keyed by their bucket start; points outside the window are dropped. Of equal versions
 * in one bucket the first seen stays.
 */
public class LatestTimeSeries
{
  private final ImplyLongArrayList timestamps;
  private final ImplyDoubleArrayList dataPoints;
  private final ImplyLongArrayList versions;
  private final Interval window;
  private final int maxEntries;
  private final TimeProperties timeProperties;

  public LatestTimeSeries(Interval window, int maxEntries, TimeProperties timeProperties)
  {
    // Starts with empty lists and no edge records.
    this(new ImplyLongArrayList(), new ImplyDoubleArrayList(), new ImplyLongArrayList(), window, null, null,
         maxEntries, timeProperties);
  }

  /**
   * The series over the given points, which must already be bucket starts. The edges, points just
   * outside the window, are not kept.
   */
  public LatestTimeSeries(
      ImplyLongArrayList timestamps,
      ImplyDoubleArrayList dataPoints,
      ImplyLongArrayList versions,
      Interval window,
      @Nullable LatestRecord start,
      @Nullable LatestRecord end,
      int maxEntries,
      TimeProperties timeProperties
  )
  {
    this.timestamps = timestamps;
    this.dataPoints = dataPoints;
    this.versions = versions;
    this.window = window;
    this.maxEntries = maxEntries;
    this.timeProperties = timeProperties;
  }

  public void addDataPoint(long timestamp, double dataPoint, long version)
  {
    // Joda's Interval.contains includes the start and excludes the end, so a point exactly at the
    // window end is dropped.
    if (!window.contains(timestamp)) {
      return;
    }
    final long bucketStart = timeProperties.bucketStart(timestamp);
    // Compaction runs only when the point needs a new entry; a point for the current last bucket
    // merges in place even in a full series.
    if (size() == maxEntries && !isLastBucket(bucketStart)) {
      tryCompaction();
    }
    append(bucketStart, dataPoint, version);
  }

  private void append(long bucketStart, double dataPoint, long version)
  {
    if (isLastBucket(bucketStart)) {
      // Only a strictly higher version replaces: with the last entry at version 5, another
      // version-5 point is ignored and a version-6 point overwrites it.
      if (versions.getLong(size() - 1) < version) {
        dataPoints.set(size() - 1, dataPoint);
        versions.set(size() - 1, version);
      }
      return;
    }
    // Reached only after compaction failed to free room, so distinct buckets exceed maxEntries.
    if (size() == maxEntries) {
      throw SimpleTimeSeries.tooManyEntries();
    }
    timestamps.add(bucketStart);
    dataPoints.add(dataPoint);
    versions.add(version);
  }

  private boolean isLastBucket(long bucketStart)
  {
    // Only the last entry is compared, so a point for an older bucket becomes a new entry out of
    // order until tryCompaction sorts it in.
    return size() > 0 && timestamps.getLong(size() - 1) == bucketStart;
  }

  public void addTimeSeries(LatestTimeSeries timeSeries)
  {
    if (!window.equals(timeSeries.getWindow())) {
      throw new UOE(
          "The time series to merge have different visible windows : (%s, %s)",
          window,
          timeSeries.getWindow()
      );
    }
    // The other series' entries are appended without any order or count check; the compaction that
    // follows sorts them, collapses shared buckets and throws if the distinct buckets still exceed
    // maxEntries.
    timestamps.addAll(timeSeries.timestamps);
    dataPoints.addAll(timeSeries.dataPoints);
    versions.addAll(timeSeries.versions);
    tryCompaction();
  }

  /**
   * Sorts the points by bucket and keeps one per bucket: the highest version, the earliest point
   * on a tie.
   */
  public void tryCompaction()
  {
    // The points are copied into records first because the lists are cleared before they are
    // refilled.
    final List<LatestRecord> records = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      records.add(new LatestRecord(timestamps.getLong(i), dataPoints.getDouble(i), versions.getLong(i)));
    }
    // List.sort is stable, so points of one bucket keep their list order; with (100, v2, 1.0)
    // ahead of (100, v2, 3.0), value 1.0 stays because append ignores the equal version.
    records.sort(Comparator.comparingLong(LatestRecord::getTimestamp));
    timestamps.clear();
    dataPoints.clear();
    versions.clear();
    for (LatestRecord record : records) {
      // Refilling through append collapses each bucket to one entry and applies the maxEntries
      // check again.
      append(record.getTimestamp(), record.getDataPoint(), record.getVersion());
    }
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

  @JsonProperty
  public ImplyLongArrayList getVersions()
  {
    return versions;
  }

  public Interval getWindow()
  {
    return window;
  }

  public int getMaxEntries()
  {
    return maxEntries;
  }

  public TimeProperties getTimeProperties()
  {
    return timeProperties;
  }

  /**
   * An immutable triple that lets tryCompaction sort the three parallel lists together.
   */
  public static class LatestRecord
  {
    private final long timestamp;
    private final double dataPoint;
    private final long version;

    public LatestRecord(long timestamp, double dataPoint, long version)
    {
      this.timestamp = timestamp;
      this.dataPoint = dataPoint;
      this.version = version;
    }

    public long getTimestamp()
    {
      return timestamp;
    }

    public double getDataPoint()
    {
      return dataPoint;
    }

    public long getVersion()
    {
      return version;
    }
  }
}
