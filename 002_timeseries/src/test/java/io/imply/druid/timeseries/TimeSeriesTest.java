/*
 * Unit tests for numeric time series. They cover the ingest factory's check on input columns, a
 * latest-value series kept on heap and one kept in memory, per-bucket merging of downsampled
 * series for every operator, and a serde round trip of a container.
 */
package io.imply.druid.timeseries;

import io.imply.druid.segment.serde.simpletimeseries.SimpleTimeSeriesContainerComplexMetricSerde;
import io.imply.druid.timeseries.aggregation.DownsampledTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.IngestSimpleTimeSeriesAggregatorFactory;
import org.apache.datasketches.memory.WritableMemory;
import org.apache.druid.java.util.common.IAE;
import org.apache.druid.java.util.common.Intervals;
import org.apache.druid.segment.data.ObjectStrategy;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TimeSeriesTest
{
  /**
   * One hour in milliseconds; test points are given in minutes and multiplied by 60000.
   */
  private static final long H = 3600000L;
  /**
   * Five hours from the epoch, end exclusive, so a point at minute 300 falls just outside.
   */
  private static final Interval WINDOW = Intervals.utc(0, 5 * H);
  /**
   * Hourly buckets, with the other time properties left null.
   */
  private static final TimeProperties HOURS = new TimeProperties(Period.hours(1), null, null);

  @Test
  public void testExactlyOneInputForm()
  {
    // Two input forms must each throw IAE: both raw columns given together with a series column,
    // or a lone first column with neither of the others.
    for (String[] columns : Arrays.asList(new String[]{"v", "t", "ts"}, new String[]{"v", null, null})) {
      Assertions.assertThrows(
          IAE.class,
          () -> IngestSimpleTimeSeriesAggregatorFactory.getTimeSeriesAggregationFactory(
              "a", columns[0], columns[1], columns[2], null, null, null
          )
      );
    }
  }

  @Test
  public void testLatestOnHeapAndInBufferAgree()
  {
    final LatestTimeSeries heap = new LatestTimeSeries(WINDOW, 3, HOURS);
    final LatestTimeSeriesFromByteBufferAdapter adapter = new LatestTimeSeriesFromByteBufferAdapter(WINDOW, 3, HOURS);
    final WritableMemory mem = WritableMemory.allocate(100);
    // The adapter's state starts at offset 8, and every later call passes the same memory and
    // offset.
    adapter.init(mem, 8);
    // Hour 0 arrives again after hour 1, then ties at version 2; the fourth bucket only fits once
    // compaction has merged hour 0; 05:00 is outside the window.
    final long[][] points = {{10, 1, 1}, {70, 2, 1}, {20, 3, 2}, {30, 9, 2}, {130, 4, 1}, {300, 8, 9}};
    // Each point is {minute, value, version}, fed in the same order to both implementations.
    for (long[] point : points) {
      heap.addDataPoint(point[0] * 60000, point[1], point[2]);
      adapter.addDataPointBufferedWithVersion(mem, 8, point[0] * 60000, point[1], point[2]);
    }
    // Reads the buffered state back into a heap object so that one loop can check both.
    final LatestTimeSeries buffered = adapter.computeLatestTimeSeries(mem, 8, true);
    for (LatestTimeSeries series : Arrays.asList(heap, buffered)) {
      // Hour 0 ends with value 3 at version 2: version 2 replaced the version-1 value 1, and at
      // the tie the value 9 that arrived later lost to 3.
      Assertions.assertEquals(Arrays.asList(0L, H, 2 * H), series.getTimestamps());
      Assertions.assertEquals(Arrays.asList(3.0, 2.0, 4.0), series.getDataPoints());
      Assertions.assertEquals(Arrays.asList(2L, 1L, 1L), series.getVersions());
    }

    // A fourth bucket finds both full.
    Assertions.assertThrows(RuntimeException.class, () -> heap.addDataPoint(200 * 60000, 1, 1));
    Assertions.assertThrows(
        RuntimeException.class,
        () -> adapter.addDataPointBufferedWithVersion(mem, 8, 200 * 60000, 1, 1)
    );

    // Hour 1 before hour 0 fills both slots; hour 1 again, at a lower version, is the last entry
    // only once compaction has sorted them, and keeps its value.
    final LatestTimeSeriesFromByteBufferAdapter two = new LatestTimeSeriesFromByteBufferAdapter(WINDOW, 2, HOURS);
    // Offset 0 reuses the same memory from its start; the first adapter is not used after this.
    two.init(mem, 0);
    // Hour 1 gets value 1 at version 1, hour 0 gets value 2 at version 1, then hour 1 gets value 9
    // at version 0.
    for (long[] point : new long[][]{{60, 1, 1}, {0, 2, 1}, {60, 9, 0}}) {
      two.addDataPointBufferedWithVersion(mem, 0, point[0] * 60000, point[1], point[2]);
    }
    // Still two entries for two buckets; the version-0 point added no third.
    Assertions.assertEquals(2, two.size(mem, 0));
    // In time order, hour 0 gives 2.0 and hour 1 keeps 1.0 rather than the version-0 value 9.
    Assertions.assertEquals(Arrays.asList(2.0, 1.0), two.computeLatestTimeSeries(mem, 0, false).getDataPoints());
  }

  @Test
  public void testDownsampledCombineMergesPerBucket()
  {
    // The left series has hours 0 and 1, the right only hour 1, so only hour 1 needs merging.
    final SimpleTimeSeries lhs = new SimpleTimeSeries(WINDOW, 10, SimpleTimeSeries.DeduplicationMode.NONE);
    lhs.addDataPoint(0, 3);
    lhs.addDataPoint(H, 1);
    final SimpleTimeSeries rhs = new SimpleTimeSeries(WINDOW, 10, SimpleTimeSeries.DeduplicationMode.NONE);
    rhs.addDataPoint(H, 2);
    for (DownsamplingOperator operator : DownsamplingOperator.values()) {
      // The factory reads a pre-built series column named ts, and the same inputs are combined
      // once per operator.
      final Object combined = new DownsampledTimeSeriesAggregatorFactory("a", null, null, "ts", WINDOW, HOURS, 10, operator)
          .combine(SimpleTimeSeriesContainer.createFromInstance(lhs), SimpleTimeSeriesContainer.createFromInstance(rhs));
      final SimpleTimeSeries series = ((SimpleTimeSeriesContainer) combined).getSimpleTimeSeries();
      Assertions.assertEquals(Arrays.asList(0L, H), series.getTimestamps());
      // Hour 1 merges 1 and 2: MIN gives 1, MAX gives 2, and every other operator is expected to
      // give 3.0, their sum.
      Assertions.assertEquals(
          operator == DownsamplingOperator.MIN ? 1.0 : operator == DownsamplingOperator.MAX ? 2.0 : 3.0,
          series.getDataPoints().getDouble(1),
          operator.name()
      );
    }
  }

  @Test
  public void testSerdeRoundTrip()
  {
    final ObjectStrategy<SimpleTimeSeriesContainer> strategy =
        new SimpleTimeSeriesContainerComplexMetricSerde().getObjectStrategy();
    final SimpleTimeSeries series = new SimpleTimeSeries(WINDOW, 5, SimpleTimeSeries.DeduplicationMode.NONE);
    series.addDataPoint(H, 1.5);
    series.addDataPoint(0, -2);
    // Points were added out of order; after computeSimple and a round trip they read back sorted
    // by time.
    final byte[] bytes = strategy.toBytes(SimpleTimeSeriesContainer.createFromInstance(series.computeSimple()));
    final SimpleTimeSeries read = strategy.fromByteBuffer(ByteBuffer.wrap(bytes), bytes.length).getSimpleTimeSeries();
    Assertions.assertEquals(Arrays.asList(0L, H), read.getTimestamps());
    Assertions.assertEquals(Arrays.asList(-2.0, 1.5), read.getDataPoints());
    Assertions.assertEquals(WINDOW, read.getWindow());
    Assertions.assertEquals(5, read.getMaxEntries());
    // A zero-length buffer reads back as a null container rather than throwing.
    Assertions.assertTrue(strategy.fromByteBuffer(ByteBuffer.allocate(0), 0).isNull());
  }
}
