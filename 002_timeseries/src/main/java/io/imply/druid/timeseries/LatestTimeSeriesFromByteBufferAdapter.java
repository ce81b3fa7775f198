/*
 * Keeps a latest-value time series inside a caller-supplied WritableMemory region so aggregation
 * can run off heap. The region starts with an int size, where -1 marks a series with no data,
 * followed by three parallel arrays of maxEntries slots each: bucket-start timestamps, double
 * values and long versions. A new point either overwrites the last bucket, if its version is
 * higher, or is appended. When the arrays are full, tryCompaction sorts the slots and merges
 * duplicate buckets in place to free room. computeLatestTimeSeries and mergeSeriesBuffered move
 * the contents to and from an on-heap LatestTimeSeries.
 */
package io.imply.druid.timeseries;

import com.google.common.base.Preconditions;

import io.imply.druid.serde.utils.ImplyLongArrayList;
import io.imply.druid.timeseries.utils.ImplyDoubleArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.datasketches.memory.WritableMemory;
import org.apache.druid.error.DruidException;
import org.apache.druid.java.util.common.UOE;
import org.joda.time.Interval;

/**
 * Provides an Adapter to the {@link LatestTimeSeries} to enable performing offheap aggregations on the same.
 * Note that the adapter assumes it is always operating on segments after the first element, which tracks the size of
 * the segment
 */
public class LatestTimeSeriesFromByteBufferAdapter
{
  /**
   * Byte offset of the timestamp array from buffStartPosition, skipping the int size header. For
   * maxEntries 4, the size is at +0, timestamps at +4, values at +36 and versions at +68, for a
   * region of 100 bytes.
   */
  public static final int DATA_OFFSET = Integer.BYTES;

  /**
   * Capacity of each slot array; it fixes where the value and version arrays start, so a region
   * must be read with the same maxEntries it was written with.
   */
  private final int maxEntries;
  private final Interval window;
  private final TimeProperties timeProperties;

  public LatestTimeSeriesFromByteBufferAdapter(
      Interval window,
      int maxEntries,
      TimeProperties timeProperties
  )
  {
    this.window = Preconditions.checkNotNull(window, "window is null");
    this.maxEntries = maxEntries;
    this.timeProperties = Preconditions.checkNotNull(timeProperties, "timeProperties is null");
  }

  /**
   * Writes -1 as the size, which isNull reads as an empty series; the first add or merge turns it
   * into 0.
   */
  public void init(WritableMemory mem, int buffStartPosition)
  {
    mem.putInt(buffStartPosition, -1);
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
   * Adds one point after bucketing its timestamp. findSlot compares only against the last stored
   * bucket, so a point for that bucket updates slot size-1 and any other point is appended, even
   * out of order; duplicates left behind are merged later by compaction. Example with buckets [10,
   * 20]: a bucket-20 point with version 5 replaces slot 1 only if the stored version is below 5,
   * while bucket 15 is appended as slot 2.
   */
  public void addDataPointBufferedWithVersion(
      WritableMemory mem,
      int buffStartPosition,
      long timestamp,
      double data,
      long version
  )
  {
    // Clearing the null marker comes before the window check, so a point outside the window still
    // makes the series non-null with size 0.
    if (isNull(mem, buffStartPosition)) {
      setSize(mem, buffStartPosition, 0);
    }
    if (!getWindow().contains(timestamp)) {
      return;
    }

    long bucketStart = timeProperties.bucketStart(timestamp);

    int slotId = findSlot(mem, buffStartPosition, bucketStart);

    // When full, compaction merges duplicate buckets and may free slots; findSlot is rerun
    // because the layout has changed, and may now find the bucket as the last entry.
    if (slotId == getMaxEntries()) {
      tryCompaction(mem, buffStartPosition);
      slotId = findSlot(mem, buffStartPosition, bucketStart);
    }

    // couldn't find a preceding timestamp in which case we just add one more entry
    if (slotId == size(mem, buffStartPosition)) {
      // Still full after compaction: every slot holds a distinct bucket, so the point has nowhere
      // to go.
      if (slotId == getMaxEntries()) {
        throw DruidException.forPersona(DruidException.Persona.USER)
                            .ofCategory(DruidException.Category.UNCATEGORIZED)
                            .build(
                                "Exceed maximum number of entries allowed in the time series. "
                                + "Please consider increasing the limit using maxEntries paramter or reduce the input data");
      }

      // The three writes use the same slotId in each array, so a point's timestamp, value and
      // version stay at matching indexes.
      mem.putLong(buffStartPosition + DATA_OFFSET + slotId * Long.BYTES, bucketStart);
      mem.putDouble(buffStartPosition + DATA_OFFSET + getMaxEntries() * Long.BYTES + slotId * Long.BYTES, data);
      mem.putLong(
          buffStartPosition + DATA_OFFSET + getMaxEntries() * (Long.BYTES + Double.BYTES) + slotId * Long.BYTES,
          version
      );
      // The size is raised only after all three slots are written, so the new slot is not counted
      // before it holds a complete point.
      setSize(mem, buffStartPosition, size(mem, buffStartPosition) + 1);
    } else if (slotId == size(mem, buffStartPosition) - 1) {
      long oldVersion = mem.getLong(
          buffStartPosition + DATA_OFFSET
          + getMaxEntries() * (Long.BYTES + Double.BYTES) + slotId * Long.BYTES
      );
      // We have the global order of ingestion and hence the existing value has the latest on disk.
      // As per the above overall order, we can just replace the value only when the new value has a higher version
      if (oldVersion < version) {
        mem.putDouble(buffStartPosition + DATA_OFFSET + getMaxEntries() * Long.BYTES + slotId * Long.BYTES, data);
        mem.putLong(
            buffStartPosition + DATA_OFFSET + getMaxEntries() * (Long.BYTES + Double.BYTES) + slotId * Long.BYTES,
            version
        );
      }
    } else {
      throw DruidException.defensive(
          "The slot for ingestion is unexpected[%d]. Please check the data once.", slotId);
    }
  }

  /**
   * Merges an on-heap series into the buffer by reading the buffer out compacted, letting
   * LatestTimeSeries.addTimeSeries combine the two, then resetting the size to 0 and re-adding
   * every merged point through addDataPointBufferedWithVersion. A differing window throws a UOE
   * before the buffer is touched. The re-add buckets and window-checks each point again and throws
   * if the merged result needs more than maxEntries slots.
   */
  public void mergeSeriesBuffered(WritableMemory mem, int buffStartPosition, LatestTimeSeries mergeSeries)
  {
    final boolean compatibleMerge = ((mergeSeries.getWindow() == null && getWindow() == null)
                               || mergeSeries.getWindow().equals(getWindow()));

    if (!compatibleMerge) {
      throw new UOE(
          "The time series to merge have different visible windows : (%s, %s)",
          getWindow(),
          mergeSeries.getWindow()
      );
    }

    if (isNull(mem, buffStartPosition)) {
      setSize(mem, buffStartPosition, 0);
    }

    LatestTimeSeries latestTimeSeries = computeLatestTimeSeries(
        mem,
        buffStartPosition,
        true
    );

    latestTimeSeries.addTimeSeries(mergeSeries);

    // The old slots can be discarded because their data is already held in latestTimeSeries.
    setSize(mem, buffStartPosition, 0);

    for (int i = 0; i < latestTimeSeries.size(); i++) {
      addDataPointBufferedWithVersion(mem,
                                      buffStartPosition,
                                      latestTimeSeries.getTimestamps().getLong(i),
                                      latestTimeSeries.getDataPoints().getDouble(i),
                                      latestTimeSeries.getVersions().getLong(i)
      );
    }
  }

  /**
   * Copies the buffer into a new LatestTimeSeries with the same window, maxEntries and time
   * properties; a null buffer gives an empty series. With tryCompaction true, the buffer itself is
   * sorted and merged first, which changes its stored layout; either way, the heap copy is
   * compacted before it is returned.
   */
  public LatestTimeSeries computeLatestTimeSeries(
      WritableMemory mem,
      int buffStartPosition,
      boolean tryCompaction
  )
  {
    if (isNull(mem, buffStartPosition)) {
      return new LatestTimeSeries(getWindow(), getMaxEntries(), getTimeProperties());
    }

    if (tryCompaction) {
      tryCompaction(mem, buffStartPosition);
    }

    int size = size(mem, buffStartPosition);

    ImplyLongArrayList timestamps = new ImplyLongArrayList(size);
    ImplyDoubleArrayList dataPoints = new ImplyDoubleArrayList(size);
    ImplyLongArrayList versions = new ImplyLongArrayList(size);

    for (int i = 0; i < size; ++i) {
      timestamps.add(mem.getLong(buffStartPosition + DATA_OFFSET + i * Long.BYTES));
      dataPoints.add(mem.getDouble(buffStartPosition + DATA_OFFSET + getMaxEntries() * Long.BYTES + i * Long.BYTES));
      versions.add(mem.getLong(buffStartPosition
                               + DATA_OFFSET
                               + getMaxEntries() * (Long.BYTES + Double.BYTES) + i * Long.BYTES));
    }

    LatestTimeSeries latestTimeSeries = new LatestTimeSeries(
        timestamps,
        dataPoints,
        versions,
        getWindow(),
        null,
        null,
        getMaxEntries(),
        getTimeProperties()
    );

    latestTimeSeries.tryCompaction();
    return latestTimeSeries;
  }

  /**
   * Returns 0 for an empty series, size-1 when bucketStart equals the last stored timestamp, and
   * size otherwise. Only the last slot is checked, so an earlier slot with the same bucket is not
   * found.
   */
  private int findSlot(WritableMemory mem, int buffStartPosition, long bucketStart)
  {
    int size = size(mem, buffStartPosition);
    if (size == 0) {
      return 0;
    }

    // small optimization
    long highestTS = mem.getLong(buffStartPosition + DATA_OFFSET + (size - 1) * Long.BYTES);
    if (highestTS == bucketStart) {
      // we pass size - 1 which would allow us to just change the value of the time series and not the keys
      return size - 1;
    }
    return size;
  }

  /**
   * compact the time series sorting in the ascending order of the timestamps
   */
  private void tryCompaction(WritableMemory mem, int buffStartPosition)
  {
    if (isNull(mem, buffStartPosition)) {
      return;
    }
    // Reads every slot into records, sorts them by timestamp and rewrites them from slot 0, so
    // equal buckets become adjacent and collapse into one slot holding the highest version.
    // List.sort is stable, so among equal versions the record from the lower slot wins. Example:
    // [20 v1, 10 v3, 20 v2] becomes [10 v3, 20 v2] with size 2.
    int size = size(mem, buffStartPosition);
    List<LatestTimeSeries.LatestRecord> sortedList = new ArrayList<>();

    for (int i = 0; i < size; ++i) {
      sortedList.add(
          new LatestTimeSeries.LatestRecord(
              mem.getLong(buffStartPosition + DATA_OFFSET + i * Long.BYTES),
              mem.getDouble(buffStartPosition + DATA_OFFSET + getMaxEntries() * Long.BYTES + i * Long.BYTES),
              mem.getLong(buffStartPosition
                          + DATA_OFFSET
                          + getMaxEntries() * (Long.BYTES + Double.BYTES) + i * Long.BYTES))
      );
    }

    sortedList.sort(Comparator.comparingLong(LatestTimeSeries.LatestRecord::getTimestamp));

    // The records are already held on heap, so the slots can be overwritten from the start.
    setSize(mem, buffStartPosition, 0);

    for (LatestTimeSeries.LatestRecord latestRecord : sortedList) {
      long bucketStart = latestRecord.getTimestamp();
      int slotId = findSlot(mem, buffStartPosition, bucketStart);

      if (slotId == size(mem, buffStartPosition)) {
        if (slotId == getMaxEntries()) {
          throw DruidException.forPersona(DruidException.Persona.USER)
                              .ofCategory(DruidException.Category.UNCATEGORIZED)
                              .build(
                                  "Exceed maximum number of entries allowed in the time series. "
                                  + "Please consider increasing the limit using maxEntries paramter or reduce the input data");
        }

        mem.putLong(buffStartPosition + DATA_OFFSET + slotId * Long.BYTES, bucketStart);
        mem.putDouble(buffStartPosition + DATA_OFFSET + getMaxEntries() * Long.BYTES + slotId * Long.BYTES,
                      latestRecord.getDataPoint()
        );
        mem.putLong(
            buffStartPosition + DATA_OFFSET + getMaxEntries() * (Long.BYTES + Double.BYTES) + slotId * Long.BYTES,
            latestRecord.getVersion()
        );
        setSize(mem, buffStartPosition, size(mem, buffStartPosition) + 1);
      } else if (slotId == size(mem, buffStartPosition) - 1) {
        long oldVersion = mem.getLong(
            buffStartPosition
            + DATA_OFFSET
            + getMaxEntries() * (Long.BYTES + Double.BYTES)
            + slotId * Long.BYTES
        );

        // We have the global order of ingestion and hence the existing value has the latest on disk.
        // As per the above overall order, we can just replace the value only when the new value has a higher version
        if (oldVersion < latestRecord.getVersion()) {
          mem.putDouble(buffStartPosition + DATA_OFFSET + getMaxEntries() * Long.BYTES + slotId * Long.BYTES,
                        latestRecord.getDataPoint()
          );
          mem.putLong(
              buffStartPosition
              + DATA_OFFSET
              + getMaxEntries() * (Long.BYTES + Double.BYTES)
              + slotId * Long.BYTES,
              latestRecord.getVersion()
          );
        }
      } else {
        throw DruidException.defensive(
            "The slot for ingestion is unexpected[%d]. Please check the data once.", slotId);
      }
    }
  }

  /**
   * A negative size is the null marker written by init.
   */
  public boolean isNull(WritableMemory mem, int buffStartPosition)
  {
    return size(mem, buffStartPosition) < 0;
  }

  /**
   * The size header is the int at buffStartPosition itself; DATA_OFFSET skips it.
   */
  public int size(WritableMemory mem, int buffStartPosition)
  {
    return mem.getInt(buffStartPosition);
  }

  public void setSize(WritableMemory mem, int buffStartPosition, int expectedSize)
  {
    mem.putInt(buffStartPosition, expectedSize);
  }
}
