package io.imply.druid.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

public class TimeSeriesHostTest
{
  private static final String HOUR = "\"timeProperties\":{\"period\":\"PT1H\"},\"maxEntries\":10";
  private static final long T0 = 1704067200000L;
  private static final long H = 3600000L;
  private static final long M = 60000L;
  private static ExampleHost host;
  private static ObjectMapper mapper;

  @BeforeAll
  public static void setUp() throws Exception
  {
    host = new ExampleHost(
        new File("data/metrics.json"),
        "[{\"type\":\"ingestTimeSeries\",\"name\":\"ts\",\"timeColumn\":\"__time\",\"dataColumn\":\"value\"},"
        + "{\"type\":\"ingestCategoricalTimeSeries\",\"name\":\"categories\",\"timeColumn\":\"__time\","
        + "\"dataColumn\":\"category\"}]"
    );
    mapper = host.jsonMapper();
  }

  @AfterAll
  public static void tearDown() throws Exception
  {
    host.close();
  }

  /**
   * The aggregates of the one result row of a native query, as a timeseries query or, through the
   * buffer aggregators, as a groupBy query (whose row holds the first aggregate only here).
   */
  static JsonNode run(String queryType, String aggregators) throws Exception
  {
    final JsonNode row = mapper.readTree(mapper.writeValueAsString(host.run(
        "{\"queryType\":\"" + queryType + "\",\"dataSource\":\"example\",\"intervals\":[\"2024/2025\"],"
        + "\"granularity\":\"all\",\"aggregations\":[" + aggregators + "]}"
    ).get(0)));
    return row.has("result") ? row.get("result") : row.get(0);
  }

  static JsonNode json(String json) throws Exception
  {
    return mapper.readTree(json);
  }

  private static String series(long... timestampsThenValues)
  {
    final StringBuilder timestamps = new StringBuilder();
    final StringBuilder values = new StringBuilder();
    final int n = timestampsThenValues.length / 2;
    for (int i = 0; i < n; i++) {
      timestamps.append(i == 0 ? "" : ",").append(timestampsThenValues[i]);
      values.append(i == 0 ? "" : ",").append((double) timestampsThenValues[n + i]);
    }
    return "{\"timestamps\":[" + timestamps + "],\"dataPoints\":[" + values + "]}";
  }

  @Test
  public void testIngestFromRawAndFromStoredColumn() throws Exception
  {
    final String all = series(
        T0 + 10 * M, T0 + 20 * M, T0 + 40 * M, T0 + H + 5 * M, T0 + H + 30 * M, T0 + 2 * H + 15 * M, T0 + 3 * H + 45 * M,
        1, 2, 3, 4, 5, 6, 7
    );
    Assertions.assertEquals(
        json("{\"raw\":" + all + ",\"merged\":" + all + "}"),
        run(
            "timeseries",
            "{\"type\":\"ingestTimeSeries\",\"name\":\"raw\",\"timeColumn\":\"__time\",\"dataColumn\":\"value\"},"
            + "{\"type\":\"ingestTimeSeries\",\"name\":\"merged\",\"timeseriesColumn\":\"ts\"}"
        )
    );
  }

  @Test
  public void testMaxEntriesAndMaxListSizeAreUserErrors()
  {
    Exception e = Assertions.assertThrows(Exception.class, () -> run(
        "timeseries",
        "{\"type\":\"ingestTimeSeries\",\"name\":\"raw\",\"timeColumn\":\"__time\",\"dataColumn\":\"value\",\"maxEntries\":6}"
    ));
    Assertions.assertTrue(e.getMessage().startsWith("Exceed maximum number of entries"), e.getMessage());
    e = Assertions.assertThrows(Exception.class, () -> run(
        "timeseries",
        "{\"type\":\"timeSeriesList\",\"name\":\"list\",\"timeseriesColumn\":\"ts\",\"maxListSize\":6}"
    ));
    Assertions.assertEquals("The list of time series exceeds maxListSize[6].", e.getMessage());
  }

  @Test
  public void testLatestPerBucketInWindowOnHeapAndInBuffers() throws Exception
  {
    final String latest = "{\"type\":\"latestTimeSeries\",\"name\":\"latest\",\"timeColumn\":\"__time\","
                          + "\"dataColumn\":\"value\",\"versionColumn\":\"version\","
                          + "\"window\":\"2024-01-01/2024-01-01T03\"," + HOUR + "}";
    // Hour 0 takes version 3; hour 1 ties at version 1 and keeps the first; 03:45 is outside.
    final JsonNode expected = json("{\"timestamps\":[" + T0 + "," + (T0 + H) + "," + (T0 + 2 * H)
                                   + "],\"dataPoints\":[2.0,4.0,6.0],\"versions\":[3,1,2]}");
    Assertions.assertEquals(expected, run("timeseries", latest).get("latest"));
    Assertions.assertEquals(expected, run("groupBy", latest));
  }

  @Test
  public void testListOfStoredSeries() throws Exception
  {
    final JsonNode list = run(
        "timeseries",
        "{\"type\":\"timeSeriesList\",\"name\":\"list\",\"timeseriesColumn\":\"ts\",\"maxListSize\":7}"
    ).get("list");
    Assertions.assertEquals(7, list.size());
    Assertions.assertEquals(json(series(T0 + 10 * M, 1)), list.get(0));
    Assertions.assertEquals(json(series(T0 + 3 * H + 45 * M, 7)), list.get(6));
  }

  @Test
  public void testDownsamplingOperators() throws Exception
  {
    final StringBuilder aggregators = new StringBuilder();
    for (String operator : new String[]{"SUM", "MIN", "MAX", "COUNT"}) {
      aggregators.append(aggregators.length() == 0 ? "" : ",")
                 .append("{\"type\":\"downsampledTimeSeries\",\"name\":\"").append(operator)
                 .append("\",\"timeColumn\":\"__time\",\"dataColumn\":\"value\",\"window\":\"2024/2025\",")
                 .append(HOUR).append(",\"downsamplingOperator\":\"").append(operator).append("\"}");
    }
    final long[] hours = {T0, T0 + H, T0 + 2 * H, T0 + 3 * H};
    Assertions.assertEquals(
        json("{\"SUM\":" + series(hours[0], hours[1], hours[2], hours[3], 6, 9, 6, 7)
        + ",\"MIN\":" + series(hours[0], hours[1], hours[2], hours[3], 1, 4, 6, 7)
        + ",\"MAX\":" + series(hours[0], hours[1], hours[2], hours[3], 3, 5, 6, 7)
        + ",\"COUNT\":" + series(hours[0], hours[1], hours[2], hours[3], 3, 2, 1, 1) + "}"),
        run("timeseries", aggregators.toString())
    );
  }

  @Test
  public void testCategoricalFromRawAndFromStoredColumnOnHeapAndInBuffers() throws Exception
  {
    final JsonNode expected = json(
        "{\"timestamps\":[" + (T0 + 10 * M) + "," + (T0 + 20 * M) + "," + (T0 + 40 * M) + "," + (T0 + H + 5 * M) + ","
        + (T0 + H + 30 * M) + "," + (T0 + 2 * H + 15 * M) + "," + (T0 + 3 * H + 45 * M)
        + "],\"dataPoints\":[\"ok\",\"ok\",\"warn\",\"ok\",\"error\",\"warn\",\"ok\"]}"
    );
    final String raw = "{\"type\":\"ingestCategoricalTimeSeries\",\"name\":\"raw\",\"timeColumn\":\"__time\","
                       + "\"dataColumn\":\"category\",\"maxEntries\":10}";
    final String merged = "{\"type\":\"ingestCategoricalTimeSeries\",\"name\":\"merged\","
                          + "\"timeseriesColumn\":\"categories\",\"maxEntries\":10}";
    final JsonNode heap = run("timeseries", raw + "," + merged);
    Assertions.assertEquals(expected, heap.get("raw"));
    Assertions.assertEquals(expected, heap.get("merged"));
    Assertions.assertEquals(expected, run("groupBy", raw));
    Assertions.assertEquals(expected, run("groupBy", merged));

    final Exception e = Assertions.assertThrows(
        Exception.class,
        () -> run("timeseries", raw.replace("\"dataColumn\"", "\"timeseriesColumn\":\"categories\",\"dataColumn\""))
    );
    Assertions.assertTrue(
        e.getMessage().contains("Must exclusively have a valid, non-null (timeColumn, dataColumn) or timeseriesColumn"),
        e.getMessage()
    );
  }
}
