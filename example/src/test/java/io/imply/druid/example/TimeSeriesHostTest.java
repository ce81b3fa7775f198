/*
 * Exercises the project's time-series aggregators and SQL functions through an ExampleHost over
 * one segment of metrics.json. The segment is ingested with two metrics: ts, a numeric series from
 * __time and value, and categories, a categorical series from category. The run helpers send a
 * granularity-all native query and reduce its first row to JSON, sql() turns SQL rows into a JSON
 * array, and series() writes the expected series, so each assertion compares JSON trees. Several
 * tests run one aggregator as both timeseries and groupBy to reach the on-heap and the buffer
 * aggregators. Expected timestamps are written as T0 plus multiples of H and M.
 */
package io.imply.druid.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class TimeSeriesHostTest
{
  /**
   * Hourly buckets with at most ten entries, spliced into an aggregator object after a comma.
   */
  private static final String HOUR = "\"timeProperties\":{\"period\":\"PT1H\"},\"maxEntries\":10";
  /**
   * Base of every expected timestamp; the hourly buckets in these tests start at T0, T0 + H and so
   * on.
   */
  private static final long T0 = 1704067200000L;
  /**
   * One hour in milliseconds, matching the PT1H period; M below is one minute.
   */
  private static final long H = 3600000L;
  private static final long M = 60000L;
  /**
   * Shared by all tests except the two-segment comparison, which builds and closes its own host.
   */
  private static ExampleHost host;
  private static ObjectMapper mapper;

  @BeforeAll
  public static void setUp() throws Exception
  {
    // Rollup is off, so each stored row gets its own one-point ts and categories series. Tests
    // read these back through timeseriesColumn, for example as the list of seven single-point
    // series.
    host = new ExampleHost(
        List.of(new File("data/metrics.json")),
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
    return run(host, queryType, aggregators);
  }

  /**
   * The first row is serialized and parsed back so typed result objects compare as plain JSON. A
   * timeseries row wraps its aggregates in result, keyed by name; a groupBy row is an array whose
   * element 0 is the first aggregate.
   */
  static JsonNode run(ExampleHost host, String queryType, String aggregators) throws Exception
  {
    final JsonNode row = mapper.readTree(mapper.writeValueAsString(host.run(
        "{\"queryType\":\"" + queryType + "\",\"dataSource\":\"example\",\"intervals\":[\"2024/2025\"],"
        + "\"granularity\":\"all\",\"aggregations\":[" + aggregators + "]}"
    ).get(0)));
    return row.has("result") ? row.get("result") : row.get(0);
  }

  /**
   * The rows of a SQL query, with the time-series values (which SQL returns as JSON text) parsed.
   */
  static JsonNode sql(String query) throws Exception
  {
    // Builds JSON text by hand. String values go in as they are, since SQL returns the series as
    // JSON text, and other values, nulls included, are serialized. Any selected string column must
    // therefore hold JSON, or the final parse fails; an empty result gives [].
    final StringBuilder rows = new StringBuilder();
    for (Object row : host.run(query)) {
      final StringBuilder values = new StringBuilder();
      // ExampleHost.run returns each SQL row as an Object array.
      for (Object value : (Object[]) row) {
        values.append(values.length() == 0 ? "" : ",")
              .append(value instanceof String ? value : mapper.writeValueAsString(value));
      }
      rows.append(rows.length() == 0 ? "" : ",").append("[").append(values).append("]");
    }
    return json("[" + rows + "]");
  }

  static JsonNode json(String json) throws Exception
  {
    return mapper.readTree(json);
  }

  /**
   * The first half of the arguments are timestamps and the second half the values, written as
   * doubles. series(T0, 5) gives one point with value 5.0. series(0) has n = 0 and gives empty
   * timestamps and dataPoints, the empty series the scalar tests expect.
   */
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

  /**
   * Seven points over four hours with values 1 to 7: the series that any ingestion over the whole
   * segment should yield.
   */
  private static final String ALL = series(
      T0 + 10 * M, T0 + 20 * M, T0 + 40 * M, T0 + H + 5 * M, T0 + H + 30 * M, T0 + 2 * H + 15 * M, T0 + 3 * H + 45 * M,
      1, 2, 3, 4, 5, 6, 7
  );

  @Test
  public void testIngestFromRawAndFromStoredColumn() throws Exception
  {
    // Merging the stored one-point series of ts must give the same series as ingesting __time and
    // value directly.
    final String all = ALL;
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
    // Seven points exceed maxEntries 6, and seven stored series exceed maxListSize 6; both surface
    // as user errors with these messages.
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
    // The timeseries result is keyed by aggregator name, while the groupBy row is already the
    // aggregate, so it needs no lookup.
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
    // One entry per stored row, in time order, with maxListSize 7 fitting exactly. The first entry
    // is the point at ten minutes with value 1, and the last is the one at three hours forty-five
    // with value 7.
    Assertions.assertEquals(7, list.size());
    Assertions.assertEquals(json(series(T0 + 10 * M, 1)), list.get(0));
    Assertions.assertEquals(json(series(T0 + 3 * H + 45 * M, 7)), list.get(6));
  }

  @Test
  public void testDownsamplingOperators() throws Exception
  {
    // Each aggregator is named after its operator, so the result keys match the operators.
    final StringBuilder aggregators = new StringBuilder();
    for (String operator : new String[]{"SUM", "MIN", "MAX", "COUNT"}) {
      aggregators.append(aggregators.length() == 0 ? "" : ",")
                 .append("{\"type\":\"downsampledTimeSeries\",\"name\":\"").append(operator)
                 .append("\",\"timeColumn\":\"__time\",\"dataColumn\":\"value\",\"window\":\"2024/2025\",")
                 .append(HOUR).append(",\"downsamplingOperator\":\"").append(operator).append("\"}");
    }
    final long[] hours = {T0, T0 + H, T0 + 2 * H, T0 + 3 * H};
    // The hourly buckets hold values 1, 2, 3, then 4, 5, then 6, then 7. So hour 0 gives SUM 6,
    // MIN 1, MAX 3 and COUNT 3, and hour 1 gives 9, 4, 5 and 2.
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
    // Both the raw form and the stored-column form are checked through timeseries and through
    // groupBy.
    final JsonNode heap = run("timeseries", raw + "," + merged);
    Assertions.assertEquals(expected, heap.get("raw"));
    Assertions.assertEquals(expected, heap.get("merged"));
    Assertions.assertEquals(expected, run("groupBy", raw));
    Assertions.assertEquals(expected, run("groupBy", merged));

    // The replace adds timeseriesColumn beside the time and data pair; giving both forms at once
    // is rejected.
    final Exception e = Assertions.assertThrows(
        Exception.class,
        () -> run("timeseries", raw.replace("\"dataColumn\"", "\"timeseriesColumn\":\"categories\",\"dataColumn\""))
    );
    Assertions.assertTrue(
        e.getMessage().contains("Must exclusively have a valid, non-null (timeColumn, dataColumn) or timeseriesColumn"),
        e.getMessage()
    );
  }

  @Test
  public void testSeriesMergedAcrossSegments(@TempDir Path dir) throws Exception
  {
    final List<String> lines = Files.readAllLines(Path.of("data/metrics.json"));
    // The first four rows go to one file and the rest to another. The two-segment host has no
    // metrics spec, so only the raw forms are compared, and their results must match the
    // one-segment host exactly.
    final File first = Files.write(dir.resolve("first.json"), lines.subList(0, 4)).toFile();
    final File second = Files.write(dir.resolve("second.json"), lines.subList(4, lines.size())).toFile();
    final String simple = "{\"type\":\"ingestTimeSeries\",\"name\":\"simple\",\"timeColumn\":\"__time\","
                          + "\"dataColumn\":\"value\"}";
    final String categorical = "{\"type\":\"ingestCategoricalTimeSeries\",\"name\":\"categorical\","
                               + "\"timeColumn\":\"__time\",\"dataColumn\":\"category\"}";
    try (ExampleHost twoSegments = new ExampleHost(List.of(first, second), null)) {
      Assertions.assertEquals(
          run("timeseries", simple + "," + categorical),
          run(twoSegments, "timeseries", simple + "," + categorical)
      );
      Assertions.assertEquals(run("groupBy", categorical), run(twoSegments, "groupBy", categorical));
    }
  }

  @Test
  public void testIngestSqlForms() throws Exception
  {
    // All four forms give ALL: raw columns, the stored column, and each again with maxEntries 10,
    // which the seven points fit.
    Assertions.assertEquals(
        json("[[" + ALL + "," + ALL + "," + ALL + "," + ALL + "]]"),
        sql("SELECT INGEST_TIMESERIES(__time, \"value\"), INGEST_TIMESERIES(ts), INGEST_TIMESERIES(ts, 10), "
            + "INGEST_TIMESERIES(__time, \"value\", 10) FROM example")
    );
    // With two arguments, an integer literal second argument is maxEntries, not data.
    Exception e = Assertions.assertThrows(Exception.class, () -> sql("SELECT INGEST_TIMESERIES(ts, 6) FROM example"));
    // ts with 6 fails just as native maxEntries 6 does, since seven points exceed it.
    Assertions.assertTrue(e.getMessage().startsWith("Exceed maximum number of entries"), e.getMessage());
    // A column as the third argument fails SQL validation, with the Calcite message checked below.
    e = Assertions.assertThrows(
        Exception.class,
        () -> sql("SELECT INGEST_TIMESERIES(__time, \"value\", version) FROM example")
    );
    Assertions.assertTrue(e.getMessage().startsWith("Cannot apply 'INGEST_TIMESERIES'"), e.getMessage());
  }

  @Test
  public void testCategoricalListLatestAndDownsampledSql() throws Exception
  {
    // Columns 0 and 1 are the raw and stored categorical series, 2 is the latest series converted
    // to a plain one, 3 to 5 are the hourly downsamplings, and 6 is a two-hour count.
    final JsonNode row = sql(
        "SELECT INGEST_CATEGORICAL_TIMESERIES(__time, category), INGEST_CATEGORICAL_TIMESERIES(categories), "
        + "LATEST_TIMESERIES_TO_TIMESERIES(LATEST_TIMESERIES(__time, \"value\", version, '2024-01-01/2024-01-01T03', "
        + "'PT1H', 10)), DOWNSAMPLED_SUM_TIMESERIES(__time, \"value\", '2024/2025', 'PT1H'), "
        + "DOWNSAMPLED_MIN_TIMESERIES(__time, \"value\", '2024/2025', 'PT1H'), "
        + "DOWNSAMPLED_MAX_TIMESERIES(__time, \"value\", '2024/2025', 'PT1H'), "
        + "DOWNSAMPLED_COUNT_TIMESERIES(__time, \"value\", '2024/2025', 'PT2H', 2) FROM example"
    ).get(0);
    Assertions.assertEquals(row.get(0), row.get(1));
    Assertions.assertEquals(json("[\"ok\",\"ok\",\"warn\",\"ok\",\"error\",\"warn\",\"ok\"]"), row.get(0).get("dataPoints"));
    // Same points as the native latest test, without the versions.
    Assertions.assertEquals(json(series(T0, T0 + H, T0 + 2 * H, 2, 4, 6)), row.get(2));
    Assertions.assertEquals(json(series(T0, T0 + H, T0 + 2 * H, T0 + 3 * H, 6, 9, 6, 7)), row.get(3));
    Assertions.assertEquals(json(series(T0, T0 + H, T0 + 2 * H, T0 + 3 * H, 1, 4, 6, 7)), row.get(4));
    Assertions.assertEquals(json(series(T0, T0 + H, T0 + 2 * H, T0 + 3 * H, 3, 5, 6, 7)), row.get(5));
    // With PT2H buckets, hours 0 and 1 hold 3 plus 2 points and hours 2 and 3 hold 1 plus 1,
    // giving counts 5 and 2.
    Assertions.assertEquals(json(series(T0, T0 + 2 * H, 5, 2)), row.get(6));
    // Sensor b's stored rows are the points at 1:05, 1:30 and 3:45 with values 4, 5 and 7, so the
    // list holds their three one-point series.
    Assertions.assertEquals(
        json("[[[" + series(T0 + H + 5 * M, 4) + "," + series(T0 + H + 30 * M, 5) + "," + series(T0 + 3 * H + 45 * M, 7) + "]]]"),
        sql("SELECT BUILD_TIMESERIES_LIST(ts, 3) FROM example WHERE sensor = 'b'")
    );
    // An interval argument that can't be read as an interval is rejected with a message containing
    // is not supported.
    final Exception e = Assertions.assertThrows(
        Exception.class,
        () -> sql("SELECT DOWNSAMPLED_SUM_TIMESERIES(__time, \"value\", 'not an interval', 'PT1H') FROM example")
    );
    Assertions.assertTrue(e.getMessage().contains("is not supported"), e.getMessage());
  }

  @Test
  public void testScalarFunctionsOnSeriesEmptyAndNull() throws Exception
  {
    final String series = "INGEST_TIMESERIES(__time, \"value\")";
    // Over ALL, the mean is 28 / 7 = 4.0, the first value 1.0 and the last 7.0.
    Assertions.assertEquals(
        json("[[4.0,1.0,7.0]]"),
        sql("SELECT AVG_OVER_TIMESERIES(" + series + "), FIRST_IN_TIMESERIES(" + series + "), LAST_IN_TIMESERIES("
            + series + ") FROM example")
    );
    // The first row holds a payload, the second none, so its series is null.
    final String json = "JSON_TO_TIMESERIES(payload, 'times', 'values')";
    final String empty = "FILTER_TIMESERIES(" + json + ", 'value > 100')";
    // The first row's payload yields points 10 and 20, so the mean is 15, the first 10 and the
    // last 20. Filtering for values over 100 leaves an empty series, whose mean, first and last
    // are null, while mapping it stays empty. The second row's null series makes every column
    // null.
    Assertions.assertEquals(
        json("[[" + series(T0, T0 + H, 10, 20) + ",15.0,10.0,20.0,null,null,null," + series(0) + "],"
             + "[null,null,null,null,null,null,null,null]]"),
        sql("SELECT " + json + ", AVG_OVER_TIMESERIES(" + json + "), FIRST_IN_TIMESERIES(" + json + "), "
            + "LAST_IN_TIMESERIES(" + json + "), AVG_OVER_TIMESERIES(" + empty + "), FIRST_IN_TIMESERIES(" + empty
            + "), LAST_IN_TIMESERIES(" + empty + "), MAP_TIMESERIES(" + empty + ", 'value * 2') FROM example LIMIT 2")
    );
  }

  @Test
  public void testMapAndFilterWithAndWithoutRowColumns() throws Exception
  {
    // Sensor a's rows before the first hour are the points at 10, 20 and 40 minutes with values 1,
    // 2 and 3. Mapping multiplies them to 10, 20 and 30, and only the 40-minute point passes the
    // timestamp filter. In the second check, the first three rows carry versions 1, 3 and 2, so
    // value * version gives 1, 6 and 6, and only 3 > 2.5 passes the filter.
    Assertions.assertEquals(
        json("[[" + series(T0 + 10 * M, T0 + 20 * M, T0 + 40 * M, 10, 20, 30) + "," + series(T0 + 40 * M, 3) + "]]"),
        sql("SELECT MAP_TIMESERIES(INGEST_TIMESERIES(__time, \"value\"), 'value * 10'), "
            + "FILTER_TIMESERIES(INGEST_TIMESERIES(__time, \"value\"), 'timestamp > 1704068400000') "
            + "FROM example WHERE sensor = 'a' AND __time < TIMESTAMP '2024-01-01 01:00:00'")
    );
    // Row by row, with each row's version and value.
    Assertions.assertEquals(
        json("[[" + series(T0 + 10 * M, 1) + "," + series(0) + "],[" + series(T0 + 20 * M, 6) + "," + series(0) + "],["
             + series(T0 + 40 * M, 6) + "," + series(T0 + 40 * M, 3) + "]]"),
        sql("SELECT MAP_TIMESERIES(ts, 'value * version'), FILTER_TIMESERIES(ts, 'value > version + 0.5') "
            + "FROM example LIMIT 3")
    );
  }
}
