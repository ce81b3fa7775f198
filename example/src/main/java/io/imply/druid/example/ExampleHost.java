/*
 * Stands up an in-process Druid query stack from the SQL test framework, adds every DruidModule
 * that ServiceLoader finds on the classpath to its injector, and ingests each given JSON-lines
 * file into its own memory-mapped segment of datasource example. It then serves native or SQL
 * queries over those segments. The framework is built first because its query mapper parses the
 * metrics spec and drives the index build. The segments are registered with the framework's walker
 * before the planner fixture is made. Each file's column types come from dimensions(), and close()
 * releases the framework before the temp folders.
 */
package io.imply.druid.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.annotation.Nullable;

import org.apache.druid.data.input.impl.DimensionSchema;
import org.apache.druid.data.input.impl.DimensionsSpec;
import org.apache.druid.data.input.impl.DoubleDimensionSchema;
import org.apache.druid.data.input.impl.JsonInputFormat;
import org.apache.druid.data.input.impl.LocalInputSource;
import org.apache.druid.data.input.impl.LongDimensionSchema;
import org.apache.druid.data.input.impl.StringDimensionSchema;
import org.apache.druid.data.input.impl.TimestampSpec;
import org.apache.druid.guice.DruidInjectorBuilder;
import org.apache.druid.initialization.DruidModule;
import org.apache.druid.java.util.common.Intervals;
import org.apache.druid.java.util.common.JodaUtils;
import org.apache.druid.query.Query;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.segment.AutoTypeColumnSchema;
import org.apache.druid.segment.IndexBuilder;
import org.apache.druid.segment.QueryableIndex;
import org.apache.druid.segment.incremental.IncrementalIndexSchema;
import org.apache.druid.server.security.AuthConfig;
import org.apache.druid.server.security.AuthorizationResult;
import org.apache.druid.sql.SqlQueryPlus;
import org.apache.druid.sql.calcite.SqlTestFrameworkConfig;
import org.apache.druid.sql.calcite.TempDirProducer;
import org.apache.druid.sql.calcite.planner.PlannerConfig;
import org.apache.druid.sql.calcite.util.CacheTestHelperModule;
import org.apache.druid.sql.calcite.util.CalciteTests;
import org.apache.druid.sql.calcite.util.SqlTestFramework;
import org.apache.druid.timeline.DataSegment;
import org.apache.druid.timeline.partition.LinearShardSpec;
import org.joda.time.Interval;

/**
 * An in-process Druid host with the project's extensions, found through ServiceLoader as a server
 * finds them, and datasource {@code example}: one segment per JSON-lines file, whose {@code time}
 * field is the row timestamp.
 */
public class ExampleHost implements Closeable
{
  /**
   * Every segment is registered under this name, so native and SQL queries must name it as their
   * datasource.
   */
  public static final String DATASOURCE = "example";

  /**
   * Hands out a fresh folder for each segment's index and for each file's input scratch space; it
   * is closed last in close().
   */
  private final TempDirProducer tempDirs = new TempDirProducer("example");
  private final SqlTestFramework framework;
  private final SqlTestFramework.PlannerFixture plannerFixture;

  /**
   * A null metricsSpec means no metrics. Fails with an IOException when a file can't be read or a
   * line or the metrics spec isn't valid JSON, since Jackson's parse errors are IOExceptions.
   */
  public ExampleHost(List<File> dataFiles, @Nullable String metricsSpec) throws IOException
  {
    // Two merge buffers are configured and the result cache is turned off by the override module,
    // so each query is computed from the segments.
    framework = new SqlTestFramework.Builder(
        new SqlTestFramework.StandardComponentSupplier(tempDirs)
        {
          @Override
          public void configureGuice(DruidInjectorBuilder builder)
          {
            // The standard bindings go in first; the loaded extension modules are then added on
            // top of them.
            super.configureGuice(builder);
            // Each module listed as a DruidModule service on the classpath is instantiated and
            // added, so the types it registers can be named in queries and in the metrics spec.
            for (DruidModule module : ServiceLoader.load(DruidModule.class)) {
              builder.addModule(module);
            }
          }
        }
    ).mergeBufferCount(2)
     .withConfig(new SqlTestFrameworkConfig(Collections.emptyMap()))
     .withOverrideModule(CacheTestHelperModule.ResultCacheMode.DISABLED.makeModule())
     .build();

    // The framework's query mapper is used for the metrics spec, for the row parsing in
    // dimensions() and for the index build, so aggregator types registered by the loaded modules
    // resolve by their type names.
    final ObjectMapper mapper = framework.queryJsonMapper();
    // With no spec the list is empty: segments get no metric columns and dimensions() removes
    // nothing.
    final List<AggregatorFactory> metrics = metricsSpec == null
        ? Collections.emptyList()
        : mapper.readValue(metricsSpec, new TypeReference<List<AggregatorFactory>>() {});
    final List<QueryableIndex> indexes = new ArrayList<>();
    // Each file is typed on its own, so two files can end up with different columns or types.
    // Rollup is off, so each input row stays one stored row and any metrics are computed per row.
    for (File dataFile : dataFiles) {
      indexes.add(IndexBuilder
            .create(mapper)
            .tmpDir(tempDirs.newTempFolder())
            .schema(
                IncrementalIndexSchema.builder()
                                      .withTimestampSpec(new TimestampSpec("time", "auto", null))
                                      .withDimensionsSpec(new DimensionsSpec(dimensions(dataFile, mapper, metrics)))
                                      .withMetrics(metrics.toArray(new AggregatorFactory[0]))
                                      .withRollup(false)
                                      .build()
            )
            .inputSource(new LocalInputSource(null, null, ImmutableList.of(dataFile), null))
            .inputFormat(new JsonInputFormat(null, null, null, null, null))
            .inputTmpDir(tempDirs.newTempFolder())
            .buildMMappedIndex());
    }
    // One segment per file, all of the same interval and version, one partition each
    final Interval interval = JodaUtils.umbrellaInterval(indexes.stream().map(QueryableIndex::getDataInterval).toList());
    // The index position becomes the partition number under the shared umbrella interval. For
    // example, two files holding one day each become partitions 0 and 1 of one two-day interval,
    // which a query overlapping it scans together; rows are still filtered by their own
    // timestamps.
    for (int i = 0; i < indexes.size(); i++) {
      framework.walker().add(
          DataSegment.builder()
                     .dataSource(DATASOURCE)
                     .interval(interval)
                     .version("1")
                     .shardSpec(new LinearShardSpec(i))
                     .size(0)
                     .build(),
          indexes.get(i)
      );
    }
    // Uses the default planner and auth configs; run() builds its SQL statements from this
    // fixture.
    plannerFixture = framework.plannerFixture(new PlannerConfig(), new AuthConfig());
  }

  /**
   * One dimension per field of the file other than time, typed by its first non-null value:
   * integers as longs, other numbers as doubles, JSON objects as nested columns, the rest (JSON
   * arrays too) as strings.
   */
  private static List<DimensionSchema> dimensions(File dataFile, ObjectMapper mapper, List<AggregatorFactory> metrics)
      throws IOException
  {
    // Insertion order keeps the order in which fields are first seen, which becomes the column
    // order. The containsKey check makes the first non-null value decide a field's type: a field
    // seen as 1 and later as 2.5 stays a long.
    final Map<String, DimensionSchema> dimensions = new LinkedHashMap<>();
    for (String line : Files.readAllLines(dataFile.toPath())) {
      // Blank lines, such as a trailing empty line, are skipped rather than parsed.
      if (line.isBlank()) {
        continue;
      }
      // Jackson maps JSON integers to Integer or Long by size and larger ones to BigInteger, which
      // falls to the double branch; decimals come back as Double.
      final Map<String, Object> row = mapper.readValue(line, new TypeReference<Map<String, Object>>() {});
      row.forEach((field, value) -> {
        // A null leaves the field untyped so a later row can type it, and a field that is null in
        // every row gets no dimension. time is left out because it is the timestamp column.
        if (value == null || "time".equals(field) || dimensions.containsKey(field)) {
          return;
        }
        if (value instanceof Integer || value instanceof Long) {
          dimensions.put(field, new LongDimensionSchema(field));
        } else if (value instanceof Number) {
          dimensions.put(field, new DoubleDimensionSchema(field));
        } else if (value instanceof Map) {
          dimensions.put(field, new AutoTypeColumnSchema(field, null));
        } else {
          // Strings, booleans and lists all land here. ARRAY handling keeps a list's values in
          // their order, duplicates included, and the true flag asks for a bitmap index.
          dimensions.put(field, new StringDimensionSchema(field, DimensionSchema.MultiValueHandling.ARRAY, true));
        }
      });
    }
    // A field that shares a metric's output name is dropped from the dimensions, so that name is
    // held by the metric column only.
    metrics.forEach(metric -> dimensions.remove(metric.getName()));
    return new ArrayList<>(dimensions.values());
  }

  /**
   * Returns the same framework mapper used at ingestion; callers serialize result rows with it.
   */
  public ObjectMapper jsonMapper()
  {
    return framework.queryJsonMapper();
  }

  /**
   * Runs a native query (JSON, starting with '{') or SQL, and returns its result rows.
   */
  public List<?> run(String query) throws IOException
  {
    // Leading whitespace is trimmed before the check, so any text whose first non-blank character
    // is '{' is taken as native JSON and everything else as SQL.
    if (query.trim().startsWith("{")) {
      // Jackson picks the concrete query class from the queryType field.
      final Query<?> nativeQuery = jsonMapper().readValue(query, Query.class);
      // Runs as the super user with no restrictions and materializes the whole result sequence.
      // The row objects are those of the query type, so their JSON shape differs between, for
      // example, timeseries and groupBy.
      return framework.queryLifecycle()
                      .runSimple(nativeQuery, CalciteTests.SUPER_USER_AUTH_RESULT, AuthorizationResult.ALLOW_NO_RESTRICTION)
                      .getResults()
                      .toList();
    }
    // SQL rows come back as Object arrays, one element per selected column, which
    // TimeSeriesHostTest.sql casts to.
    return plannerFixture.statementFactory()
                         .directStatement(SqlQueryPlus.builder(query).auth(CalciteTests.SUPER_USER_AUTH_RESULT).build())
                         .execute()
                         .getResults()
                         .toList();
  }

  @Override
  public void close() throws IOException
  {
    // The framework, which serves the segments mapped from the producer's folders, is closed
    // before the producer itself.
    framework.close();
    tempDirs.close();
  }
}
