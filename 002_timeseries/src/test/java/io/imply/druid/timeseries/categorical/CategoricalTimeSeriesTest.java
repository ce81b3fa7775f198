/*
 * Unit tests for string-valued time series. The series helper maps each string to a dictionary id
 * and pairs the series with that dictionary. The tests cover the dictionary's ids, limit and
 * serialized form, and combining series built on separate dictionaries. They also cover the
 * memory-buffer adapter and a multi-measure series that holds numeric and categorical measures
 * side by side.
 */
package io.imply.druid.timeseries.categorical;

import com.google.common.collect.ImmutableMap;
import io.imply.druid.timeseries.OnheapCategoricalDictionary;
import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;
import io.imply.druid.timeseries.aggregation.categorical.IngestCategoricalTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.multimeasure.MultiMeasureTimeSeries;
import org.apache.datasketches.memory.WritableMemory;
import org.apache.druid.error.DruidException;
import org.apache.druid.java.util.common.Intervals;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoricalTimeSeriesTest
{
  /**
   * Arguments alternate time and string. For example (d, 3, "x", 1, "y") adds time 3 with x's id,
   * then time 1 with y's id.
   */
  private static SerializableCategoricalTimeSeries series(CategoricalDictionary dictionary, Object... timesAndValues)
  {
    final CategoricalTimeSeries series = new CategoricalTimeSeries(10);
    for (int i = 0; i < timesAndValues.length; i += 2) {
      series.addDataPoint((Integer) timesAndValues[i], dictionary.getOrComputeId((String) timesAndValues[i + 1]));
    }
    return new SerializableCategoricalTimeSeries(series, dictionary);
  }

  @Test
  public void testDictionaryIdsAndLimit()
  {
    final OnheapCategoricalDictionary dictionary = new OnheapCategoricalDictionary(2);
    // Id 0 belongs to null. Strings get 1, 2, ... in first-seen order, and a repeated string
    // returns its existing id.
    Assertions.assertEquals(0, dictionary.getOrComputeId(null));
    Assertions.assertEquals(1, dictionary.getOrComputeId("b"));
    Assertions.assertEquals(2, dictionary.getOrComputeId("a"));
    Assertions.assertEquals(1, dictionary.getOrComputeId("b"));
    // The limit of 2 counts strings only: null plus two strings fill it, the third string throws,
    // and size stays 3 because it includes null.
    final DruidException e = Assertions.assertThrows(DruidException.class, () -> dictionary.getOrComputeId("c"));
    Assertions.assertEquals("Max dictionary limit [2] reached for string timeseries", e.getMessage());
    Assertions.assertEquals(3, dictionary.size());
  }

  @Test
  public void testDictionaryRoundTripAndSortedIterationClosesWrites()
  {
    final OnheapCategoricalDictionary dictionary = new OnheapCategoricalDictionary(20);
    for (int i = 0; i < 10; i++) {
      // Adds v9 down to v0, so v9 gets id 1 and v0 gets id 10.
      dictionary.getOrComputeId("v" + (9 - i));
    }
    final ByteBuffer bytes = ByteBuffer.allocate(200);
    // Writing at position 3 and reading from there shows fromBytes starts at the buffer's
    // position. The length passed is the remaining capacity, which is more than the bytes written.
    bytes.position(3);
    bytes.put(dictionary.getSerializedBytes()).position(3);
    final OnheapCategoricalDictionary read = OnheapCategoricalDictionary.fromBytes(bytes, bytes.capacity() - 3, 20);
    Assertions.assertEquals(dictionary, read);
    Assertions.assertEquals("v9", read.lookupId(1));

    final List<String> sorted = new ArrayList<>();
    // Iteration is sorted by string, so v0 with id 10 comes first and v9 with id 1 last.
    read.sortedIterator().forEachRemaining(entry -> sorted.add(entry.getKey() + "=" + entry.getValue()));
    Assertions.assertEquals("v0=10", sorted.get(0));
    Assertions.assertEquals("v9=1", sorted.get(9));
    // Once sortedIterator has been used, getOrComputeId throws even for v0, which is already
    // present.
    Assertions.assertThrows(DruidException.class, () -> read.getOrComputeId("v0"));
  }

  @Test
  public void testCombineSeriesFromTwoDictionaries()
  {
    // The factory is built for a series column named ts.
    final IngestCategoricalTimeSeriesAggregatorFactory factory =
        IngestCategoricalTimeSeriesAggregatorFactory.getTimeSeriesAggregationFactory("a", null, null, "ts", 10, null);
    final SerializableCategoricalTimeSeries combined = (SerializableCategoricalTimeSeries) factory.combine(
        series(new OnheapCategoricalDictionary(10), 3, "x", 1, "y"),
        series(new OnheapCategoricalDictionary(10), 2, "y", 4, null)
    );
    // y has id 2 in the left dictionary and id 1 in the right. The combined result still resolves
    // to strings, in time order 1 to 4, with null kept.
    Assertions.assertEquals(Arrays.asList(1L, 2L, 3L, 4L), combined.getTimestamps());
    Assertions.assertEquals(Arrays.asList("y", "y", "x", null), combined.getDataPoints());
  }

  @Test
  public void testBufferAdapterKeepsArrivalOrderAndLimit()
  {
    final CategoricalTimeSeriesFromByteBufferAdapter adapter = new CategoricalTimeSeriesFromByteBufferAdapter(2);
    final WritableMemory mem = WritableMemory.allocate(64);
    // The state starts at offset 4; before any point, the buffered read returns null.
    adapter.init(mem, 4);
    Assertions.assertNull(adapter.computeCategoricalBuffered(mem, 4));
    // A whole series is appended first: time 5 with "a", which has id 1 in its fresh dictionary.
    adapter.addTimeSeries(mem, 4, series(new OnheapCategoricalDictionary(10), 5, "a").getTimeSeries());
    adapter.addDataPointBuffered(mem, 4, 1, 7);
    final CategoricalTimeSeries read = adapter.computeCategoricalBuffered(mem, 4);
    // Entries stay in arrival order, time 5 before time 1, and the raw id 7 is stored as given.
    Assertions.assertEquals(Arrays.asList(5L, 1L), read.getTimestamps());
    Assertions.assertEquals(Arrays.asList(1, 7), read.getDictIds());
    // A third entry exceeds the adapter's limit of 2 and throws DruidException.
    Assertions.assertThrows(DruidException.class, () -> adapter.addDataPointBuffered(mem, 4, 9, 1));
  }

  @Test
  public void testMultiMeasureAddMergeAndRead()
  {
    final MultiMeasureTimeSeries series = new MultiMeasureTimeSeries(new OnheapCategoricalDictionary(10), 10);
    // Numeric values go to cpu and strings to state, each key becoming its own measure; cpu at
    // time 3 has no state entry.
    series.add(1, ImmutableMap.of("cpu", 0.5, "state", "up"));
    series.add(3, ImmutableMap.of("cpu", 0.7));
    final SimpleTimeSeries memory = new SimpleTimeSeries(Intervals.ETERNITY, 10, SimpleTimeSeries.DeduplicationMode.NONE);
    memory.addDataPoint(2, 64);
    // memory is added as a ready-made numeric series with one point at time 2.
    series.addSimpleTimeSeries("memory", SimpleTimeSeriesContainer.createFromInstance(memory));

    final MultiMeasureTimeSeries other = new MultiMeasureTimeSeries(new OnheapCategoricalDictionary(10), 10);
    // other gets state "down" at time 2 from a series on a different dictionary, then cpu and
    // state at time 4.
    other.addCategoricalTimeSeries("state", series(new OnheapCategoricalDictionary(10), 2, "down"));
    other.add(4, ImmutableMap.of("cpu", 0.9, "state", "up"));
    // Merging joins measure by measure: cpu gains time 4, state gains times 2 and 4, and memory is
    // unchanged.
    series.addTimeSeries(other);

    final SimpleTimeSeries cpu = series.readSimpleTimeseries("cpu", 10).getSimpleTimeSeries();
    Assertions.assertEquals(Arrays.asList(1L, 3L, 4L), cpu.getTimestamps());
    Assertions.assertEquals(Arrays.asList(0.5, 0.7, 0.9), cpu.getDataPoints());
    Assertions.assertEquals(Arrays.asList(2L), series.readSimpleTimeseries("memory", 10).getSimpleTimeSeries().getTimestamps());
    final SerializableCategoricalTimeSeries state = series.readCategoricalTimeseries("state", 10);
    Assertions.assertEquals(Arrays.asList(1L, 2L, 4L), state.getTimestamps());
    Assertions.assertEquals(Arrays.asList("up", "down", "up"), state.getDataPoints());
    // Reading a measure as the wrong kind gives a null container for numeric reads and null for
    // categorical reads.
    Assertions.assertTrue(series.readSimpleTimeseries("state", 10).isNull());
    Assertions.assertNull(series.readCategoricalTimeseries("cpu", 10));
  }
}
