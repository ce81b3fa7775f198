package io.imply.druid.example;

import io.imply.druid.cdc.DebeziumCDCJsonInputFormat;
import io.imply.druid.upsert.task.StreamingUpsertTaskRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.druid.data.input.impl.DimensionsSpec;
import org.apache.druid.data.input.impl.JsonInputFormat;
import org.apache.druid.data.input.impl.LocalInputSource;
import org.apache.druid.data.input.impl.TimestampSpec;
import org.apache.druid.jackson.DefaultObjectMapper;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.Cursor;
import org.apache.druid.segment.CursorBuildSpec;
import org.apache.druid.segment.CursorHolder;
import org.apache.druid.segment.indexing.DataSchema;
import org.apache.druid.storage.LocalFileStorageCRUD;

/**
 * The example: {@code Example DATA_FILE QUERY [METRICS_SPEC]}. Ingests the JSON-lines file, or
 * several separated by commas, each as one segment of datasource {@code example}, with the metrics
 * spec (a JSON list of aggregator factories) applied when given, runs the query (SQL, or a native
 * query as JSON) and prints each result row as JSON.
 *
 * {@code Example upsert DATA_FILE KEY_COLUMNS [VERSION_COLUMN] [cdc]} runs an upsert table over
 * the file (plain JSON rows, or Debezium change events with {@code cdc}), keyed by the
 * comma-separated key columns, prints its visible rows and lists the snapshot files it wrote.
 */
public class Example
{
  public static void main(String[] args)
  {
    int status = 0;
    try {
      // With no arguments, args[0] throws here; main reports it as a failure like any other error.
      if ("upsert".equals(args[0])) {
        upsert(args);
      } else {
        query(args);
      }
    }
    catch (Throwable e) {
      // Any Throwable, including an Error, ends the run with status 1 and only this one line on
      // stderr.
      System.err.println("Failed: " + e);
      status = 1;
    }
    System.exit(status);
  }

  private static void query(String[] args) throws Exception
  {
    // Each comma-separated path becomes its own file and so its own segment.
    final List<File> dataFiles = Arrays.stream(args[0].split(",")).map(File::new).toList();
    // The metrics spec is the optional third argument; it is null when absent.
    try (ExampleHost host = new ExampleHost(dataFiles, args.length > 2 ? args[2] : null)) {
      for (Object row : host.run(args[1])) {
        System.out.println(host.jsonMapper().writeValueAsString(row));
      }
    }
  }

  private static void upsert(String[] args) throws Exception
  {
    // Everything after the key columns is an option. With fewer than three arguments, args[2]
    // below cannot be read and the run fails.
    final List<String> options = Arrays.asList(args).subList(3, args.length);
    final boolean cdc = options.contains("cdc");
    // The first option other than "cdc" is the version column, in whichever position "cdc"
    // appears; any further options are ignored.
    final String versionColumn = options.stream().filter(option -> !"cdc".equals(option)).findFirst().orElse(null);
    final Path dir = Files.createTempDirectory("upsert");
    final DefaultObjectMapper mapper = new DefaultObjectMapper();
    final StreamingUpsertTaskRunner runner = new StreamingUpsertTaskRunner(
        DataSchema.builder()
                  .withDataSource("example")
                  .withTimestamp(new TimestampSpec("time", "auto", null))
                  .withDimensions(DimensionsSpec.EMPTY)
                  .build(),
        Arrays.asList(args[2].split(",")),
        versionColumn,
        cdc ? new DebeziumCDCJsonInputFormat() : new JsonInputFormat(null, null, null, null, null),
        new LocalInputSource(null, null, List.of(new File(args[1])), null),
        1000,
        1000,
        new LocalFileStorageCRUD(),
        dir.resolve("snapshot").toUri(),
        Files.createDirectories(dir.resolve("work")).toFile(),
        mapper
    );
    runner.run();
    // The rows are read only after run(), so the cursor sees what the runner has applied.
    try (CursorHolder holder = runner.getCursorFactory().makeCursorHolder(CursorBuildSpec.FULL_SCAN)) {
      final List<String> columns = runner.getCursorFactory().getRowSignature().getColumnNames();
      final Cursor cursor = holder.asCursor();
      final ColumnSelectorFactory selectors = cursor.getColumnSelectorFactory();
      for (; !cursor.isDone(); cursor.advance()) {
        // A TreeMap prints each row's columns in name order rather than signature order.
        final Map<String, Object> row = new TreeMap<>();
        columns.forEach(column -> row.put(column, selectors.makeColumnValueSelector(column).getObject()));
        System.out.println(mapper.writeValueAsString(row));
      }
    }
    // The runner is closed only after the cursor holder over its cursor factory has been released.
    runner.close();
    System.out.println("Snapshot files under " + dir.resolve("snapshot") + ":");
    try (Stream<Path> files = Files.walk(dir.resolve("snapshot"))) {
      // Sorting keeps the listing order stable; paths are printed relative to the snapshot
      // directory.
      files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println(dir.resolve("snapshot").relativize(file)));
    }
  }
}
