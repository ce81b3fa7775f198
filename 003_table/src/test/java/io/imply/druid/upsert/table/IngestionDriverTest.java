/*
 * Tests IngestionDriver and StreamingUpsertTaskRunner on a table keyed by id, where all rows share
 * one timestamp so that only key, version and arrival order decide what is visible. Each test
 * builds a driver with the driver helper, feeds rows through add, and makes them visible with
 * flush or a sentinel. It then reads the visible rows back through a full-scan cursor as id=val
 * strings in row-id order. The snapshot tests also check which files land under the JUnit
 * temporary folder through LocalFileStorageCRUD.
 */
package io.imply.druid.upsert.table;

import com.google.common.collect.ImmutableMap;
import io.imply.druid.cdc.DebeziumCDCJsonInputFormat;
import io.imply.druid.upsert.task.StreamingUpsertTaskRunner;
import org.apache.druid.data.input.ColumnsFilter;
import org.apache.druid.data.input.InputFormat;
import org.apache.druid.data.input.InputRow;
import org.apache.druid.data.input.InputRowSchema;
import org.apache.druid.data.input.MapBasedInputRow;
import org.apache.druid.data.input.impl.DimensionsSpec;
import org.apache.druid.data.input.impl.InlineInputSource;
import org.apache.druid.data.input.impl.JsonInputFormat;
import org.apache.druid.data.input.impl.TimestampSpec;
import org.apache.druid.jackson.DefaultObjectMapper;
import org.apache.druid.java.util.common.DateTimes;
import org.apache.druid.java.util.common.parsers.CloseableIterator;
import org.apache.druid.java.util.common.parsers.ParseException;
import org.apache.druid.java.util.emitter.core.NoopEmitter;
import org.apache.druid.java.util.emitter.service.ServiceEmitter;
import org.apache.druid.segment.ColumnValueSelector;
import org.apache.druid.segment.Cursor;
import org.apache.druid.segment.CursorBuildSpec;
import org.apache.druid.segment.CursorHolder;
import org.apache.druid.segment.column.ColumnType;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.segment.indexing.DataSchema;
import org.apache.druid.segment.writeout.OnHeapMemorySegmentWriteOutMediumFactory;
import org.apache.druid.storage.LocalFileStorageCRUD;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IngestionDriverTest
{
  /**
   * The timestamp is read from a column named time in auto format. No dimensions are declared, so
   * each row's own columns decide what is stored.
   */
  static final DataSchema SCHEMA = DataSchema.builder()
                                             .withDataSource("table")
                                             .withTimestamp(new TimestampSpec("time", "auto", null))
                                             .withDimensions(DimensionsSpec.EMPTY)
                                             .build();

  @TempDir
  File tempDir;

  /**
   * The key column is always id, and version may be null for no version column. The fixed 2 sits
   * in the maxCompactionSegmentRows slot, which is why the compacted snapshot test expects
   * storages of two rows.
   */
  private IngestionDriver driver(String version, InputFormat format, int maxInMemoryRows)
  {
    return new IngestionDriver(
        Arrays.asList("id"),
        version,
        SCHEMA,
        format,
        tempDir,
        new DefaultObjectMapper(),
        OnHeapMemorySegmentWriteOutMediumFactory.instance(),
        2,
        maxInMemoryRows,
        new GlobalCounters(),
        new ServiceEmitter("test", "localhost", new NoopEmitter())
    );
  }

  /**
   * Every row gets the same day as its timestamp and lists id, val and v as dimensions even when a
   * value is null.
   */
  private static InputRow row(Object id, Object value, Object version)
  {
    final Map<String, Object> event = new HashMap<>();
    event.put("id", id);
    event.put("val", value);
    event.put("v", version);
    return new MapBasedInputRow(DateTimes.of("2024-01-01"), Arrays.asList("id", "val", "v"), event);
  }

  /**
   * The visible rows as id=val, in row-id order.
   */
  static List<String> read(CursorHolder holder)
  {
    final List<String> rows = new ArrayList<>();
    // try (holder) closes the holder once reading ends, so each call needs a freshly made
    // CursorHolder.
    try (holder) {
      final Cursor cursor = holder.asCursor();
      final ColumnValueSelector<?> id = cursor.getColumnSelectorFactory().makeColumnValueSelector("id");
      final ColumnValueSelector<?> val = cursor.getColumnSelectorFactory().makeColumnValueSelector("val");
      for (; !cursor.isDone(); cursor.advance()) {
        // String concatenation turns a null value into the text null.
        rows.add(id.getObject() + "=" + val.getObject());
      }
    }
    return rows;
  }

  private static List<String> read(IngestionDriver driver)
  {
    return read(driver.asCursorFactory().makeCursorHolder(CursorBuildSpec.FULL_SCAN));
  }

  @Test
  public void testHighestVersionIsVisibleWhicheverArrivesFirst()
  {
    // Row ids are 0 to 5. Key 1: version 2 arrives first, so the later version 1 is hidden. Key 2:
    // version 3 hides version 1. Key 3: both rows have version 5, and the later one wins because
    // UpsertManager.updateRow keeps the earlier row only when its version is strictly higher.
    final IngestionDriver driver = driver("v", new JsonInputFormat(null, null, null, null, null), 100);
    Stream.of(row(1, "new", 2), row(1, "old", 1), row(2, "old", 1), row(2, "new", 3), row(3, "first", 5), row(3, "tie", 5))
          .forEach(row -> driver.add(row, false));
    driver.flush(false);
    // The visible rows have ids 0, 3 and 5, so the keys come out as 1, 2, 3.
    Assertions.assertEquals(Arrays.asList("1=new", "2=new", "3=tie"), read(driver));
    driver.close();
  }

  @Test
  public void testCdcUpdatesAndTombstones() throws Exception
  {
    final IngestionDriver driver = driver(null, new DebeziumCDCJsonInputFormat(), 100);
    // The first event is wrapped in payload and the rest are not. There is also a blank line and a
    // delete of id 9, which was never inserted. Tracing the rest: 1=a, then 2=b, then 1 becomes c,
    // then 2 is deleted, leaving only 1=c.
    final String events = String.join(
        "\n",
        "{\"payload\":{\"op\":\"r\",\"after\":{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"a\"}}}",
        "{\"op\":\"c\",\"after\":{\"time\":\"2024-01-01\",\"id\":2,\"val\":\"b\"}}",
        "{\"op\":\"u\",\"before\":{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"a\"},\"after\":{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"c\"}}",
        "{\"op\":\"d\",\"before\":{\"time\":\"2024-01-01\",\"id\":2,\"val\":\"b\"},\"after\":null}",
        "",
        "{\"op\":\"d\",\"before\":{\"time\":\"2024-01-01\",\"id\":9,\"val\":\"z\"},\"after\":null}"
    );
    final InputRowSchema schema = new InputRowSchema(SCHEMA.getTimestampSpec(), SCHEMA.getDimensionsSpec(), ColumnsFilter.all());
    try (CloseableIterator<InputRow> rows = new InlineInputSource(events)
        .reader(schema, new DebeziumCDCJsonInputFormat(), tempDir)
        .read()) {
      rows.forEachRemaining(row -> driver.add(row, false));
    }
    driver.flush(false);
    Assertions.assertEquals(Arrays.asList("1=c"), read(driver));
    driver.close();
  }

  @Test
  public void testNullKeyIsAParseError()
  {
    final IngestionDriver driver = driver(null, new JsonInputFormat(null, null, null, null, null), 100);
    driver.add(row(1, "a", 1), false);
    driver.add(row(null, "b", 1), false);
    driver.add(row(2, "c", 1), false);
    // flush fails at the null-key row, but the row before it is already stored, so 1=a is visible.
    final ParseException e = Assertions.assertThrows(ParseException.class, () -> driver.flush(false));
    Assertions.assertTrue(e.getMessage().contains("Found a row with null value for key column [id]"), e.getMessage());
    Assertions.assertEquals(Arrays.asList("1=a"), read(driver));
    // The next flush stores only the row after the failing one.
    driver.flush(false);
    Assertions.assertEquals(Arrays.asList("1=a", "2=c"), read(driver));
    // The null-key row is not among the rows the driver counts.
    Assertions.assertEquals(2, driver.size());
    driver.close();
  }

  @Test
  public void testSnapshotTakenBeforeAFlushDoesNotSeeItsRows() throws Exception
  {
    final IngestionDriver driver = driver(null, new JsonInputFormat(null, null, null, null, null), 100);
    driver.add(row(1, "a", null), false);
    driver.flush(false);
    // Taken after the first flush, so this holder sees only 1=a.
    final CursorHolder before = driver.asCursorFactory().makeCursorHolder(CursorBuildSpec.FULL_SCAN);
    // The flush waits for the snapshot's readers, so it runs beside this one.
    final CompletableFuture<Void> flush = CompletableFuture.runAsync(() -> {
      driver.add(row(2, "b", null), false);
      driver.add(row(1, "c", null), false);
      driver.flush(false);
    });
    // The async flush may be waiting while this runs. The older holder must still show only 1=a,
    // and read closes it, which lets that flush finish.
    Assertions.assertEquals(Arrays.asList("1=a"), read(before));
    flush.get();
    // 1=c gets a higher row id than 2=b, so the update moves key 1 after key 2 in row-id order.
    Assertions.assertEquals(Arrays.asList("2=b", "1=c"), read(driver));
    driver.close();
  }

  @Test
  public void testSpilledStoragesStayReadable()
  {
    final IngestionDriver driver = driver(null, new JsonInputFormat(null, null, null, null, null), 2);
    Stream.of(row(1, "a", null), row(2, "b", null), row(3, "c", null), row(1, "d", null), row(4, "e", null))
          .forEach(row -> driver.add(row, false));
    driver.flush(false);
    // Five rows at two in memory leave two earlier storages, and the first of them has been
    // spilled to a file.
    Assertions.assertEquals(2, driver.prevRowStorages.size());
    Assertions.assertNotNull(driver.prevRowStorages.get(0).getSegmentLocation());
    // Row 0, 1=a, is hidden by row 3, 1=d. The other rows include some read back from the spilled
    // storage's file.
    Assertions.assertEquals(Arrays.asList("2=b", "3=c", "1=d", "4=e"), read(driver));
    driver.close();
  }

  /**
   * Lists regular files relative to root. Random row-storage suffixes and everything under
   * updateIndex are collapsed to one name each, so the list does not depend on UUIDs or RocksDB
   * file names.
   */
  private static List<String> files(Path root) throws Exception
  {
    try (Stream<Path> files = Files.walk(root)) {
      return files.filter(Files::isRegularFile)
                  .map(path -> root.relativize(path).toString().replaceAll("rowStorage-[0-9]+-.*", "rowStorage")
                                   .replaceAll("updateIndex/.*", "updateIndex"))
                  .distinct()
                  .sorted()
                  .collect(Collectors.toList());
    }
  }

  @Test
  public void testCommitIntermediateAndCompactedSnapshots() throws Exception
  {
    final Path intermediate = tempDir.toPath().resolve("intermediateSnapshot");
    IngestionDriver driver = driver(null, new JsonInputFormat(null, null, null, null, null), 2);
    Stream.of(row(1, "a", null), row(2, "b", null), row(1, "c", null)).forEach(row -> driver.add(row, false));
    driver.commitIntermediateSnapshot(new LocalFileStorageCRUD(), intermediate.toUri(), ImmutableMap.of("offset", 3));
    Assertions.assertEquals(
        Arrays.asList("intermediate/bitmapsAndOffsets", "intermediate/metadataFile", "intermediate/rowStorages/rowStorage", "intermediate/updateIndex"),
        files(intermediate)
    );
    // Three rows at two in memory give two row storages: the collapsed list shows them once, and
    // this count checks both are there.
    Assertions.assertEquals(2, Files.list(intermediate.resolve("intermediate/rowStorages")).count());
    driver.close();

    final Path compacted = tempDir.toPath().resolve("compactedSnapshot");
    final File localTemp = new File(System.getProperty("java.io.tmpdir"));
    final FilenameFilter localDir = (dir, name) -> name.startsWith("compactedSnapshotLocalDir");
    // Counts compactedSnapshotLocalDir folders in the JVM temp folder before the commit, to
    // compare with the count after it.
    final int localDirs = localTemp.list(localDir).length;
    final IngestionDriver other = driver(null, new JsonInputFormat(null, null, null, null, null), 100);
    // 1=c hides 1=a, so four of the five rows stay visible.
    Stream.of(row(1, "a", null), row(2, "b", null), row(1, "c", null), row(3, "d", null), row(4, "e", null))
          .forEach(row -> other.add(row, false));
    other.commitCompactedSnapshot(new LocalFileStorageCRUD(), compacted.toUri(), null);
    // The local copy of the compacted storages is deleted once uploaded.
    Assertions.assertEquals(localDirs, localTemp.list(localDir).length);
    final List<String> metadata = Files.readAllLines(compacted.resolve("compacted/metadataFile"));
    // Among the first four metadata lines, the ones not starting with { must read null, 4 and the
    // JSON string "2"; the 4 matches the four visible rows.
    Assertions.assertEquals(Arrays.asList("null", "4", "\"2\""), metadata.subList(0, 4).stream().filter(l -> !l.startsWith("{")).collect(Collectors.toList()));
    // Four visible rows in storages of at most two rows.
    final List<Path> storages = Files.list(compacted.resolve("compacted/rowStorages")).collect(Collectors.toList());
    // Four visible rows at the helper's two-row cap give two storages. Each file holds one JSON
    // line per row, as RowStorage.spill writes them.
    Assertions.assertEquals(2, storages.size());
    for (Path storage : storages) {
      Assertions.assertEquals(2, Files.readAllLines(storage).size());
    }
    other.close();
  }

  @Test
  public void testIdleStreamPublishesThroughTheSentinel() throws Exception
  {
    final IngestionDriver driver = driver(null, new JsonInputFormat(null, null, null, null, null), 100);
    // This empty flush comes first, so the sentinel that follows soon after publishes nothing.
    driver.flush(false);
    driver.add(row(1, "a", null), false);
    driver.add(StreamingUpsertTaskRunner.SentinalInputRow.INSTANCE, false);
    Assertions.assertEquals(Arrays.asList(), read(driver));
    // Waiting over a second lets the next sentinel publish the buffered row.
    Thread.sleep(1100);
    driver.add(StreamingUpsertTaskRunner.SentinalInputRow.INSTANCE, false);
    Assertions.assertEquals(Arrays.asList("1=a"), read(driver));
    // Only the one real row is counted; the sentinels are not.
    Assertions.assertEquals(1, driver.getGlobalCounters().getEventCount());
    driver.close();
  }

  @Test
  public void testMergeRowSignatures()
  {
    // a: LONG with DOUBLE widens to DOUBLE. b: a null type merged with STRING gives STRING. c and
    // d each appear on one side only and keep their types.
    final RowSignature merged = IngestionDriver.mergeRowSignatures(
        RowSignature.builder().add("a", ColumnType.LONG).add("b", null).add("c", ColumnType.STRING).build(),
        RowSignature.builder().add("a", ColumnType.DOUBLE).add("b", ColumnType.STRING).add("d", ColumnType.LONG).build()
    );
    Assertions.assertEquals(ColumnType.DOUBLE, merged.getColumnType("a").get());
    Assertions.assertEquals(ColumnType.STRING, merged.getColumnType("b").get());
    Assertions.assertEquals(ColumnType.STRING, merged.getColumnType("c").get());
    Assertions.assertEquals(ColumnType.LONG, merged.getColumnType("d").get());
  }

  /**
   * Storages hold two rows in memory and compacted ones hold up to ten, so an input of four rows
   * fills more than one in-memory storage.
   */
  private List<String> runUpsert(String data, InputFormat format, String version) throws Exception
  {
    final StreamingUpsertTaskRunner runner = new StreamingUpsertTaskRunner(
        SCHEMA,
        Arrays.asList("id"),
        version,
        format,
        new InlineInputSource(data),
        2,
        10,
        new LocalFileStorageCRUD(),
        tempDir.toPath().resolve("snapshot").toUri(),
        tempDir,
        new DefaultObjectMapper()
    );
    runner.run();
    final List<String> rows = read(runner.getCursorFactory().makeCursorHolder(CursorBuildSpec.FULL_SCAN));
    runner.close();
    Assertions.assertTrue(Files.exists(tempDir.toPath().resolve("snapshot/compacted/metadataFile")));
    return rows;
  }

  @Test
  public void testRunnerOverJson() throws Exception
  {
    // Key 1's version-0 row arrives last and is hidden by version 2. The visible 1=c has row id 2,
    // so it follows 2=b.
    Assertions.assertEquals(
        Arrays.asList("2=b", "1=c"),
        runUpsert(
            "{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"a\",\"v\":1}\n"
            + "{\"time\":\"2024-01-01\",\"id\":2,\"val\":\"b\",\"v\":1}\n"
            + "{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"c\",\"v\":2}\n"
            + "{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"old\",\"v\":0}",
            new JsonInputFormat(null, null, null, null, null),
            "v"
        )
    );
  }

  @Test
  public void testRunnerOverCdc() throws Exception
  {
    // The update has no before image and the delete has no after image. Key 1 still becomes c and
    // key 2 is removed.
    Assertions.assertEquals(
        Arrays.asList("1=c"),
        runUpsert(
            "{\"op\":\"c\",\"after\":{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"a\"}}\n"
            + "{\"op\":\"c\",\"after\":{\"time\":\"2024-01-01\",\"id\":2,\"val\":\"b\"}}\n"
            + "{\"op\":\"u\",\"after\":{\"time\":\"2024-01-01\",\"id\":1,\"val\":\"c\"}}\n"
            + "{\"op\":\"d\",\"before\":{\"time\":\"2024-01-01\",\"id\":2,\"val\":\"b\"}}",
            new DebeziumCDCJsonInputFormat(),
            null
        )
    );
  }
}
