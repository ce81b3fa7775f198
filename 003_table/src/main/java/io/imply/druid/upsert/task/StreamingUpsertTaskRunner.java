/*
 * Builds one IngestionDriver in the constructor, with fresh GlobalCounters and a ServiceEmitter
 * that discards its events. run reads the whole input source into that driver. getCursorFactory
 * then hands the same driver out for queries, and close closes it. The calls are meant to come in
 * the order constructor, run, any number of getCursorFactory calls, then close.
 */
package io.imply.druid.upsert.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.druid.upsert.table.GlobalCounters;
import io.imply.druid.upsert.table.IngestionDriver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.data.input.ColumnsFilter;
import org.apache.druid.data.input.InputFormat;
import org.apache.druid.data.input.InputRow;
import org.apache.druid.data.input.InputRowSchema;
import org.apache.druid.data.input.InputSource;
import org.apache.druid.data.input.Row;
import org.apache.druid.java.util.common.DateTimes;
import org.apache.druid.java.util.common.parsers.CloseableIterator;
import org.apache.druid.java.util.emitter.core.NoopEmitter;
import org.apache.druid.java.util.emitter.service.ServiceEmitter;
import org.apache.druid.segment.CursorFactory;
import org.apache.druid.segment.indexing.DataSchema;
import org.apache.druid.segment.writeout.OnHeapMemorySegmentWriteOutMediumFactory;
import org.apache.druid.storage.StorageCRUD;
import org.joda.time.DateTime;

/**
 * Runs an upsert table: creates the IngestionDriver, feeds it the input's rows, tells it when the
 * input has nothing more for now, and commits a compacted snapshot of the table.
 */
public class StreamingUpsertTaskRunner
{
  /**
   * The single driver that run feeds and that getCursorFactory and close act on; versionColumn may
   * be null and is passed through unchanged.
   */
  private final IngestionDriver driver;
  private final DataSchema schema;
  private final InputFormat inputFormat;
  private final InputSource inputSource;
  private final File tempDir;
  private final StorageCRUD storageCRUD;
  private final URI snapshotLocation;

  public StreamingUpsertTaskRunner(
      DataSchema schema,
      List<String> keyColumns,
      @Nullable String versionColumn,
      InputFormat inputFormat,
      InputSource inputSource,
      int maxInMemoryRows,
      int maxCompactionSegmentRows,
      StorageCRUD storageCRUD,
      URI snapshotLocation,
      File tempDir,
      ObjectMapper objectMapper
  )
  {
    this.schema = schema;
    this.inputFormat = inputFormat;
    this.inputSource = inputSource;
    this.tempDir = tempDir;
    this.storageCRUD = storageCRUD;
    this.snapshotLocation = snapshotLocation;
    // The driver takes maxCompactionSegmentRows before maxInMemoryRows, the reverse of this
    // constructor's order. In the test helper the value 2 in that slot is what limits compacted
    // storages to two rows each.
    this.driver = new IngestionDriver(
        keyColumns,
        versionColumn,
        schema,
        inputFormat,
        tempDir,
        objectMapper,
        OnHeapMemorySegmentWriteOutMediumFactory.instance(),
        maxCompactionSegmentRows,
        maxInMemoryRows,
        new GlobalCounters(),
        new ServiceEmitter("upsert", "localhost", new NoopEmitter())
    );
  }

  /**
   * Ingests every row of the input, then commits the compacted snapshot; the driver takes no rows
   * after that.
   */
  public void run() throws IOException
  {
    // ColumnsFilter.all keeps every input column, so the key and version columns are not dropped
    // before the driver sees them.
    final InputRowSchema rowSchema =
        new InputRowSchema(schema.getTimestampSpec(), schema.getDimensionsSpec(), ColumnsFilter.all());
    // try-with-resources closes the reader even when add throws partway through the input.
    try (CloseableIterator<InputRow> rows = inputSource.reader(rowSchema, inputFormat, tempDir).read()) {
      while (rows.hasNext()) {
        driver.add(rows.next(), false);
      }
    }
    driver.add(SentinalInputRow.INSTANCE, false);
    // The test runner checks that this call writes compacted/metadataFile under the snapshot
    // location.
    driver.commitCompactedSnapshot(storageCRUD, snapshotLocation, null);
  }

  public CursorFactory getCursorFactory()
  {
    // The tests read this after run. Elsewhere in the tests, a cursor holder made before a later
    // flush still shows the rows from before that flush.
    return driver.asCursorFactory();
  }

  public void close()
  {
    driver.close();
  }

  /**
   * A row that carries no data: it tells the driver that the input has nothing more for now, so
   * that buffered rows are published.
   */
  public static final class SentinalInputRow implements InputRow
  {
    /**
     * The constructor is private, so this instance is the only sentinel. Every getter returns
     * empty, zero or null, so the row carries no key, version or dimension.
     */
    public static final SentinalInputRow INSTANCE = new SentinalInputRow();

    private SentinalInputRow()
    {
    }

    @Override
    public List<String> getDimensions()
    {
      return Collections.emptyList();
    }

    @Override
    public long getTimestampFromEpoch()
    {
      // Zero agrees with getTimestamp returning the epoch.
      return 0;
    }

    @Override
    public DateTime getTimestamp()
    {
      return DateTimes.EPOCH;
    }

    @Override
    public List<String> getDimension(String dimension)
    {
      return Collections.emptyList();
    }

    @Nullable
    @Override
    public Object getRaw(String dimension)
    {
      return null;
    }

    @Nullable
    @Override
    public Number getMetric(String metric)
    {
      return null;
    }

    @Override
    public int compareTo(Row row)
    {
      return 0;
    }
  }
}
