/*
 * Buffers incoming rows and drains them in batches into a chain of RowStorage blocks, using
 * UpsertManager to find the earlier row that each new row supersedes and BitmapManager to mark
 * superseded and deleted rows invalid. After each drain, one reference-counted list of CursorState
 * objects is published in readState, and the writer waits for readers of the previous list before
 * it continues. Full storages are spilled to tempDir, and a fresh one begins at the running row
 * offset. stop flushes and spills everything. After that, commitIntermediateSnapshot uploads every
 * storage with its bitmap, while commitCompactedSnapshot rewrites only the valid rows into new
 * storages and uploads those.
 */
package io.imply.druid.upsert.table;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;

import io.imply.druid.cdc.DebeziumCDCJsonInputFormat;
import io.imply.druid.upsert.task.StreamingUpsertTaskRunner;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.druid.collections.ReferenceCountingResourceHolder;
import org.apache.druid.collections.ResourceHolder;
import org.apache.druid.collections.bitmap.WrappedImmutableRoaringBitmap;
import org.apache.druid.data.input.InputFormat;
import org.apache.druid.data.input.InputRow;
import org.apache.druid.data.input.MapBasedInputRow;
import org.apache.druid.data.input.impl.MapInputRowParser;
import org.apache.druid.error.DruidException;
import org.apache.druid.java.util.common.FileUtils;
import org.apache.druid.java.util.common.ISE;
import org.apache.druid.java.util.common.concurrent.Execs;
import org.apache.druid.java.util.common.logger.Logger;
import org.apache.druid.java.util.common.parsers.ParseException;
import org.apache.druid.java.util.emitter.service.ServiceEmitter;
import org.apache.druid.java.util.emitter.service.ServiceMetricEvent;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.ColumnValueSelector;
import org.apache.druid.segment.Cursor;
import org.apache.druid.segment.CursorBuildSpec;
import org.apache.druid.segment.CursorFactory;
import org.apache.druid.segment.CursorHolder;
import org.apache.druid.segment.column.ColumnType;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.segment.column.Types;
import org.apache.druid.segment.data.BitmapSerdeFactory;
import org.apache.druid.segment.data.RoaringBitmapSerdeFactory;
import org.apache.druid.segment.indexing.DataSchema;
import org.apache.druid.segment.metadata.AbstractSegmentMetadataCache;
import org.apache.druid.segment.writeout.SegmentWriteOutMediumFactory;
import org.apache.druid.storage.StorageCRUD;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * A data structure for multi-version concurrency control (MVCC). This class allows appending rows
 * and provides a Cursor for reading valid (non-deleted) rows at a point in time.
 *
 * Rows are stored in RowStorages. A new RowStorage instance is created when the existing one is full.
 *
 * To achieve "consistent view" of the index at a point in time, all the current RowStorages are stored in `readState`.
 *
 * An Update is described by the rows that need to be marked as invalid. `updateInvalidRowsAndSetCurrentSnapshot`
 * is called with the new invalid rows, a new snapshot is created and the old one is closed after an await.
 */
public class IngestionDriver
{
  private final Logger log = new Logger(IngestionDriver.class);
  /**
   * Used as the version column when the constructor is given a null versionColumnName.
   */
  public static final String VERSION_COLUMN_NAME = "__version";

  /**
   * add drains the buffer once it holds this many rows, before buffering the next one, so the
   * buffer never grows past 1000 entries.
   */
  private static final int MAX_BUFFER_SIZE = 1000;

  // minimum time between two time-triggered buffer drains
  private static final int BUFFER_DRAIN_WAIT_MILLIS = 1000;
  /**
   * Fallback in leastRestrictiveType when ColumnType.leastRestrictiveType rejects two types as
   * incompatible.
   */
  private static final AbstractSegmentMetadataCache.FirstTypeMergePolicy FIRST_TYPE_MERGE_POLICY =
      new AbstractSegmentMetadataCache.FirstTypeMergePolicy();

  /**
   * Columns whose values identify a row for upserts; drainBuffer rejects any row with a null value
   * in one of them, and __time is read from the row timestamp.
   */
  private final List<String> keyColumnsList;
  private final String versionColumnName;
  private final DataSchema schema;
  private final File tempDir;
  private final ObjectMapper objectMapper;
  private final Integer maxCompactionSegmentRows;
  private final Integer maxInMemoryRows;
  // counters shared across the indexer
  private final GlobalCounters globalCounters;
  private final ServiceEmitter serviceEmitter;
  /**
   * Rows waiting for the next drainBuffer; a drain removes the rows it processed, including one
   * that failed, and leaves the rest for the next flush.
   */
  private final List<InputRow> buffer;

  private final SegmentWriteOutMediumFactory segmentWriteOutMediumFactory;
  private final UpsertManager upsertManager;

  private final BitmapManager bitmapManager;
  private final boolean debeziumInputFormat;
  /**
   * Snapshot that readers see; volatile because readSnapshot may read it while
   * updateInvalidRowsAndSetCurrentSnapshot swaps in a new holder. Its closer counts down
   * closeLatch once every reference, the driver's own included, has been released.
   */
  volatile ReferenceCountingResourceHolder<List<CursorState>> readState;
  /**
   * Latch of the holder currently in readState; updateInvalidRowsAndSetCurrentSnapshot replaces it
   * together with readState.
   */
  CountDownLatch closeLatch;
  /**
   * Storage receiving new rows; its bitmap holder comes one past the holders of prevRowStorages.
   * stop sets it to null.
   */
  RowStorage currentRowStorage;
  /**
   * Storages no longer written to, in row-offset order; element i pairs with bitmapManager's
   * bitmap holder i, which takeSnapshot and both commit methods rely on.
   */
  List<RowStorage> prevRowStorages;

  // total number of rows appended so far
  int appendRowCounter;
  /**
   * Runs spills that are not waited on; the constructor sets it to a direct executor, and the
   * spill callback stores any failure in spillingFailure.
   */
  ListeningExecutorService spillExecutor;
  /**
   * Set by the spill callback on a false result or an exception; the next drainBuffer rethrows it,
   * wrapped in a RuntimeException, before touching the buffer.
   */
  Throwable spillingFailure;

  /**
   * System.nanoTime of the last completed flush, compared against by canDrainBuffer.
   */
  private long lastBufferDrainNanos;

  /**
   * Starts an empty driver with no restored storages or bitmaps and no update-index restore
   * directory, so row offsets begin at 0.
   */
  public IngestionDriver(
      List<String> keyColumnsList,
      @Nullable String versionColumnName,
      DataSchema schema,
      InputFormat inputFormat,
      File tempDir,
      ObjectMapper objectMapper,
      SegmentWriteOutMediumFactory segmentWriteOutMediumFactory,
      Integer maxCompactionSegmentRows,
      Integer maxInMemoryIndexableRows,
      GlobalCounters globalCounters,
      ServiceEmitter serviceEmitter
  )
  {
    this(
        keyColumnsList,
        versionColumnName,
        schema,
        inputFormat,
        tempDir,
        objectMapper,
        segmentWriteOutMediumFactory,
        maxCompactionSegmentRows,
        Collections.emptyList(),
        Collections.emptyList(),
        null,
        maxInMemoryIndexableRows,
        globalCounters,
        serviceEmitter
    );
  }

  /**
   * Restores a driver from compacted storages and their bitmap holders, which must be in
   * row-offset order and index-aligned, since the last storage's end offset becomes the next row
   * offset. Example: storages covering [0, 400) and [400, 900) make appendRowCounter 900, and the
   * new current storage starts at 900.
   */
  public IngestionDriver(
      List<String> keyColumnsList,
      @Nullable String versionColumnName,
      DataSchema schema,
      InputFormat inputFormat,
      File tempDir,
      ObjectMapper objectMapper,
      SegmentWriteOutMediumFactory segmentWriteOutMediumFactory,
      Integer maxCompactionSegmentRows,
      List<RowStorage> compactedRowStorages,
      List<BitmapHolder> bitmapHolders,
      @Nullable File updateIndexRestoreDir,
      Integer maxInMemoryIndexableRows,
      GlobalCounters globalCounters,
      ServiceEmitter serviceEmitter
  )
  {
    this.keyColumnsList = keyColumnsList;
    this.versionColumnName = versionColumnName != null ? versionColumnName : VERSION_COLUMN_NAME;
    this.schema = schema;
    this.tempDir = tempDir;
    this.objectMapper = objectMapper;
    this.maxCompactionSegmentRows = maxCompactionSegmentRows;
    this.maxInMemoryRows = maxInMemoryIndexableRows;
    this.globalCounters = globalCounters;
    this.serviceEmitter = serviceEmitter;
    this.buffer = new ArrayList<>(MAX_BUFFER_SIZE);
    this.segmentWriteOutMediumFactory = segmentWriteOutMediumFactory;
    this.bitmapManager = new BitmapManager();
    this.closeLatch = new CountDownLatch(1);
    this.spillExecutor = Execs.directExecutor();
    this.prevRowStorages = new ArrayList<>(compactedRowStorages);
    this.appendRowCounter = compactedRowStorages.isEmpty()
                            ? 0 :
                            compactedRowStorages.get(compactedRowStorages.size() - 1).getEndRowOffset();
    // Holders are loaded before the current storage is registered, so the new holder lands after
    // the restored ones, matching its position after prevRowStorages in takeSnapshot.
    bitmapManager.initialize(bitmapHolders);
    this.currentRowStorage = new RowStorage(
        maxInMemoryIndexableRows,
        appendRowCounter,
        schema,
        keyColumnsList,
        objectMapper,
        segmentWriteOutMediumFactory,
        this.versionColumnName,
        null
    );
    bitmapManager.registerCurrentRowStorage(currentRowStorage);
    // The initial snapshot's closer counts down closeLatch, which the first
    // updateInvalidRowsAndSetCurrentSnapshot waits on.
    this.readState = new ReferenceCountingResourceHolder<>(
        takeSnapshot(),
        closeLatch::countDown
    );

    // Only Debezium input gets the eventType handling in drainBuffer; rows in other formats are
    // stored as given.
    this.debeziumInputFormat = inputFormat instanceof DebeziumCDCJsonInputFormat;

    // The update index receives the same starting row count and, when one is given, the restore
    // directory; init runs here so the index is ready before the first drain.
    this.upsertManager = new UpsertManager(
        keyColumnsList,
        this.versionColumnName,
        objectMapper,
        tempDir,
        updateIndexRestoreDir,
        appendRowCounter
    );
    this.upsertManager.init();
  }


  /**
   * Builds a signature over the union of both column sets, each column typed by
   * leastRestrictiveType. Columns are taken from a HashSet, so the result's column order follows
   * neither input. Example: x as LONG in one and DOUBLE in the other yields x as DOUBLE, and a
   * column present in only one keeps that type.
   */
  @VisibleForTesting
  static RowSignature mergeRowSignatures(RowSignature ourRowSignature, RowSignature rowSignature)
  {
    RowSignature.Builder builder = RowSignature.builder();

    final Set<String> columnNames = new HashSet<>(ourRowSignature.getColumnNames());
    columnNames.addAll(rowSignature.getColumnNames());

    for (String column : columnNames) {
      // RowSignature.getColumnType returns an empty Optional for a column missing from that
      // signature or present without a type.
      final ColumnType columnType =
          leastRestrictiveType(ourRowSignature.getColumnType(column), rowSignature.getColumnType(column));

      builder.add(column, columnType);
    }

    return builder.build();
  }

  /**
   * Returns the least restrictive type given two optional types. The null value is treated as uninitialized
   * and ignored, like SQL's NULL.
   */
  @Nullable
  private static ColumnType leastRestrictiveType(
      Optional<ColumnType> type1,
      Optional<ColumnType> type2
  )
  {
    final ColumnType priorType = type1.isPresent() ? type1.get() : null;
    final ColumnType type = type2.isPresent() ? type2.get() : null;

    // When both types are absent the result is null, and the builder receives the column with no
    // type.
    if (priorType == null) {
      return type;
    }

    // Null values are ignored, like SQL's NULL.
    if (type == null) {
      return priorType;
    }

    try {
      return ColumnType.leastRestrictiveType(priorType, type);
    }
    catch (Types.IncompatibleTypeException ite) {
      // Incompatible pairs fall back to the first-type merge policy instead of failing the whole
      // merge.
      return FIRST_TYPE_MERGE_POLICY.merge(priorType, type);
    }
  }

  /**
   * Returns the first index at or after pos whose cursor is not done, closing the holder of each
   * done cursor it passes, or cursors.size() when every remaining cursor is done. Both lists are
   * index-aligned and read through their suppliers. Example: with three cursors, pos 0, and
   * cursors 0 and 1 done, holders 0 and 1 are closed and 2 is returned.
   */
  static int getNextCursorPosition(
      List<Supplier<CursorHolder>> cursorHolders,
      List<Supplier<Cursor>> cursors,
      int pos
  )
  {
    // skip exhausted cursors, closing their holders
    while (pos < cursors.size() && cursors.get(pos).get().isDone()) {
      cursorHolders.get(pos).get().close();
      pos++;
    }
    return pos;
  }

  /**
   * Since && binds tighter than ||, a drain happens when the buffer already holds MAX_BUFFER_SIZE
   * rows, or when the row is a sentinel and at least BUFFER_DRAIN_WAIT_MILLIS have passed since
   * the last flush. Sentinel rows only trigger that time check and are never buffered or counted.
   * isSnapshotRow applies to the whole drained batch, not only to the row being added.
   */
  public void add(InputRow inputRow, boolean isSnapshotRow)
  {
    if (inputRow instanceof StreamingUpsertTaskRunner.SentinalInputRow && canDrainBuffer() // force a drain check
        || buffer.size() == MAX_BUFFER_SIZE) { // no more rows can be added to buffer
      flush(isSnapshotRow);
    }

    if (!(inputRow instanceof StreamingUpsertTaskRunner.SentinalInputRow)) {
      buffer.add(inputRow);
      globalCounters.incrementEventCount();
    }
  }

  /**
   * The drain timer is reset only if drainBuffer returns normally, so after a failed drain the
   * next sentinel checks against the older time.
   */
  public void flush(boolean isSnapshot)
  {
    drainBuffer(isSnapshot);
    lastBufferDrainNanos = System.nanoTime();
  }

  private boolean canDrainBuffer()
  {
    // Example: with BUFFER_DRAIN_WAIT_MILLIS at 1000, this becomes true once 1,000,000,000 ns have
    // passed since the last flush.
    return System.nanoTime() - lastBufferDrainNanos >= TimeUnit.MILLISECONDS.toNanos(BUFFER_DRAIN_WAIT_MILLIS);
  }

  /**
   * Moves buffered rows into row storage, collects the ids the batch makes stale, then publishes
   * them in one snapshot. isSnapshot turns off eventType parsing and is passed on to
   * UpsertManager.updateRow.
   */
  private void drainBuffer(boolean isSnapshot)
  {
    // A failed earlier spill stops ingestion here, before any row leaves the buffer.
    if (spillingFailure != null) {
      throw new RuntimeException(spillingFailure);
    }

    // A set, so an id made stale twice in one batch is recorded once.
    final Set<Integer> invalidRows = new HashSet<>();

    // All invalidations from one buffer are collected and published as a single snapshot at the
    // end, so readers never see part of a batch; a failing row ends the batch there.
    int drainedRows = 0;
    try {
      for (InputRow row : buffer) {
        // Counted before the row is processed, so a row that throws, or one that is skipped, is
        // removed in the finally block along with the rows before it. Example: with 5 buffered
        // rows and the third failing, rows 1 to 3 leave the buffer and rows 4 and 5 wait for the
        // next flush.
        drainedRows++;
        // Rotation happens before the row is added: the full storage is spilled without waiting,
        // and the new one starts at appendRowCounter, keeping offsets contiguous. The new storage
        // is registered only after the spill, so the spilled storage's holder is still last while
        // spillCurrentRowStorage reads it.
        if (currentRowStorage.isFull()) {
          spillCurrentRowStorage(false);
          prevRowStorages.add(currentRowStorage);

          currentRowStorage = new RowStorage(
              maxInMemoryRows,
              appendRowCounter,
              schema,
              keyColumnsList,
              objectMapper,
              segmentWriteOutMediumFactory,
              versionColumnName,
              null
          );
          bitmapManager.registerCurrentRowStorage(currentRowStorage);
        }

        boolean isDebeziumDelete = false;
        // Snapshot rows are taken as plain data; only streamed Debezium rows must carry an
        // eventType, and requireNonNull throws if it is missing.
        if (debeziumInputFormat && !isSnapshot) {
          final String eventTypeKey = Objects.requireNonNull(row.getRaw("eventType")).toString();

          isDebeziumDelete = "tombstone".equals(eventTypeKey);

          switch (eventTypeKey) {
            case "fullUpdate":
            case "tombstone":
              // Both event types unwrap eventRow and rebuild the row over that map, with
              // dimensions found from the schema's timestamp and dimension specs against the map's
              // keys. A null eventRow skips the row without storing it or changing
              // appendRowCounter.
              final Map<String, Object> rawEvent = (Map<String, Object>) row.getRaw("eventRow");
              if (rawEvent == null) {
                // no data event, skip
                continue;
              }
              row = new MapBasedInputRow(
                  row.getTimestamp(),
                  new ArrayList<>(
                      MapInputRowParser.findDimensions(
                          schema.getTimestampSpec(),
                          schema.getDimensionsSpec(),
                          rawEvent.keySet()
                      )
                  ),
                  rawEvent
              );
              break;
            default:
              // Any other eventType aborts the drain, but the finally block still publishes the
              // invalidations of the earlier rows in the batch.
              throw new ISE("Debezium eventType[%s] not supported.", eventTypeKey);
          }
        }

        // A tombstone is stored like any other row, so it must pass this key check too; __time is
        // checked through the row's epoch timestamp.
        for (String keyColumn : keyColumnsList) {
          Object keyColVal;
          if (keyColumn.equals("__time")) {
            keyColVal = row.getTimestampFromEpoch();
          } else {
            keyColVal = row.getRaw(keyColumn);
          }
          if (keyColVal == null) {
            throw new ParseException(row.toString(), "Found a row with null value for key column [%s]", keyColumn);
          }
        }
        // appendRowCounter counts every stored row, tombstones included, and sets the start offset
        // of the next storage.
        int rowId = currentRowStorage.addRow(row);
        appendRowCounter++;

        // A tombstone's own row is invalidated at once, and updateRow receives -1 instead of its
        // id; any older id that updateRow returns is invalidated as for an update.
        if (isDebeziumDelete) {
          invalidRows.add(rowId);

          rowId = -1;
        }

        // A non-null result is an earlier row id that this row makes stale, and it joins
        // invalidRows.
        final Integer oldId = upsertManager.updateRow(row, rowId, isSnapshot);

        if (oldId != null) {
          invalidRows.add(oldId);
        }
      }
    }
    finally {
      // Rows up to a failing one leave the buffer, and their invalidations are still published, so
      // a later flush neither stores them again nor leaves their old rows visible.
      buffer.subList(0, drainedRows).clear();
      // update bitmap
      updateInvalidRowsAndSetCurrentSnapshot(invalidRows);
    }
  }

  public DataSchema getSchema()
  {
    return schema;
  }

  /**
   * Passes the new invalid rows to the BitmapManager, publishes a new read snapshot and closes the old one,
   * waiting for its current readers to finish.
   */
  public void updateInvalidRowsAndSetCurrentSnapshot(Set<Integer> newInvalidRows)
  {

    // Bitmaps are updated before takeSnapshot, so the new snapshot is built after these rows are
    // marked.
    bitmapManager.updateNewInvalidRows(newInvalidRows);

    // keep a reference to the current snapshot so it can be closed once the new one is published
    final ReferenceCountingResourceHolder<List<CursorState>> oldReadState = readState;

    // Latch for the snapshot about to be published; it becomes closeLatch only after the wait on
    // the old latch.
    final CountDownLatch newLatch = new CountDownLatch(1);

    // update Read state with new snapshot
    readState = new ReferenceCountingResourceHolder<>(
        takeSnapshot(),
        newLatch::countDown
    );

    // Publishing first and closing second means readSnapshot never picks up a released holder.
    // This drops the driver's own reference, and the old latch counts down once the last reader
    // has closed its holder too.
    oldReadState.close();
    try {
      // wait up to 30 seconds for the readers of the old snapshot to release it
      final boolean awaitSuccessful = closeLatch.await(30, TimeUnit.SECONDS);
      // On timeout the update goes on anyway, and the old snapshot is released whenever its
      // readers finish.
      if (!awaitSuccessful) {
        log.info("Timeout while waiting for the current reads to finish.");
      }
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    // From here on, the next update waits on the readers of the snapshot just published.
    closeLatch = newLatch;
  }

  /**
   * Each call takes a reference on the current snapshot; the caller must close the returned
   * holder, or the next update waits the full 30 seconds for it.
   */
  final ResourceHolder<List<CursorState>> readSnapshot()
  {
    return readState.increment();
  }

  /**
   * Counts every stored row from offset 0, restored rows and tombstones included, not only valid
   * rows.
   */
  public int size()
  {
    return appendRowCounter;
  }

  public GlobalCounters getGlobalCounters()
  {
    return globalCounters;
  }

  /**
   * Drops the driver's reference to the current snapshot without waiting for its readers, then
   * closes the update index.
   */
  public void close()
  {
    // close all storages
    readState.close();
    upsertManager.close();
  }

  /**
   * Buffered rows are drained as non-snapshot rows, the current storage is spilled and waited on,
   * and a fresh snapshot is published so the previous one can be released. currentRowStorage is
   * null afterwards, so no row may be added after stop; both commit methods call it first.
   */
  public void stop()
  {
    // add all rows in buffer to currentRowStorage
    flush(false);
    // spill the current row storage
    if (currentRowStorage.size() > 0) {
      spillCurrentRowStorage(true);
    }
    // create a new snapshot, so that it can be closed
    updateInvalidRowsAndSetCurrentSnapshot(Collections.emptySet());
    // The snapshot above was taken while this storage was still current, so its holder, finalized
    // by the spill, sits right after those of prevRowStorages, which is the position the storage
    // takes here. An empty storage is dropped.
    if (currentRowStorage.size() > 0) {
      prevRowStorages.add(currentRowStorage);
    }
    // discard the current segment
    currentRowStorage = null;
  }

  /**
   * Closes the current storage to new rows, finalizes its bitmap holder, and spills it with that
   * holder's bitmap for its row count. A spill that is waited on throws on failure; any other
   * spill goes through spillExecutor and leaves its failure in spillingFailure for the next drain.
   */
  private void spillCurrentRowStorage(boolean waitForSpill)
  {
    final RowStorage spillRowStorage = currentRowStorage;
    spillRowStorage.markFull();
    bitmapManager.finalizeCurrentRowStorage(spillRowStorage);
    // The finalized holder is the last one, because the next storage is registered only after this
    // method returns.
    ImmutableRoaringBitmap bitmap = bitmapManager.getBitmapHolders()
                                                 .get(bitmapManager.getBitmapHolders().size() - 1)
                                                 .getBitmap(spillRowStorage.size());
    if (waitForSpill) {
      try {
        final boolean success = spillRowStorage.spill(tempDir, bitmap);

        if (!success) {
          throw DruidException.defensive("spilling failed");
        }
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      Futures.addCallback(
          spillExecutor.submit(() -> spillRowStorage.spill(tempDir, bitmap)),
          new FutureCallback<Boolean>()
          {
            @Override
            public void onSuccess(Boolean result)
            {
              // A false result becomes an exception, so drainBuffer can rethrow it like any other
              // failure.
              if (!result) {
                spillingFailure = DruidException.defensive("spilling failed");
              }
            }

            @Override
            public void onFailure(Throwable t)
            {
              spillingFailure = t;
            }
          },
          Execs.directExecutor()
      );
    }
  }

  public CursorFactory asCursorFactory()
  {
    return new IngestionDriverCursorFactory(this);
  }

  /**
   * Builds one CursorState per storage. Each previous storage pairs with the bitmap holder at its
   * own index and uses that holder's size, and the current storage pairs with the next holder and
   * its present row count. The assertions check that storages cover contiguous offsets from 0 and
   * that each previous holder's size equals its storage's row span. Example: storages [0,100) and
   * [100,250), with the current one starting at 250 and holding 30 rows, give three states, the
   * last with count 30.
   */
  private List<CursorState> takeSnapshot()
  {
    List<CursorState> state = new ArrayList<>();
    int idx = 0;
    int currentStartOffset = 0;
    for (; idx < prevRowStorages.size(); idx++) {
      BitmapHolder bitmapHolder = bitmapManager.getBitmapHolders().get(idx);
      RowStorage rowStorage = prevRowStorages.get(idx);
      CursorState cursorState = new CursorState(
          rowStorage,
          bitmapHolder.getBitmap(),
          bitmapHolder.size()
      );
      assert cursorState.rowStorage.getStartRowOffset() == currentStartOffset;
      assert rowStorage.getStartRowOffset() + cursorState.numValidRows == rowStorage.getEndRowOffset();
      currentStartOffset = rowStorage.getEndRowOffset();
      state.add(cursorState);
    }
    final BitmapHolder bitmapHolder = bitmapManager.getBitmapHolders().get(idx);
    assert currentRowStorage.getStartRowOffset() == currentStartOffset;
    int currSize = currentRowStorage.size();
    state.add(
        new CursorState(
            currentRowStorage,
            bitmapHolder.getBitmap(currSize),
            currSize
        )
    );
    return state;
  }

  /**
   * Calls stop, then uploads under intermediate every stored row as it is, invalid ones included,
   * along with each storage's bitmap. Uploads run in order: row storages, update index, bitmaps
   * and offsets, then metadata. The update index is closed after its own upload.
   */
  public void commitIntermediateSnapshot(StorageCRUD storageCRUD, URI snapshotLocation, Object offsetMetadata)
      throws IOException
  {
    stop();
    URI baseSnapshotLocation = UpsertSnapshotStorageUtils.appendToUri(snapshotLocation, "intermediate");

    URI rowStorageLocation = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "rowStorages");

    // A storage that fails to upload aborts the commit before the index or any metadata is
    // written.
    for (RowStorage prevRowStorage : prevRowStorages) {
      final boolean success = prevRowStorage.commitSnapshot(storageCRUD, rowStorageLocation);
      if (!success) {
        throw DruidException.defensive("snapshot upload failed");
      }
    }

    URI updateIndexLocation = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "updateIndex");

    upsertManager.commitSnapshot(
        storageCRUD,
        updateIndexLocation,
        FileUtils.createTempDirInLocation(tempDir.toPath(), "snapshotUpdateIndex")
    );
    upsertManager.close();

    URI bitmapsAndOffsetsLocation = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "bitmapsAndOffsets");
    Map<Integer, Integer> rowStorageStartOffsets = new HashMap<>();
    Map<Integer, Integer> rowStorageEndOffsets = new HashMap<>();
    Map<Integer, byte[]> rowStorageBitmaps = new HashMap<>();
    final BitmapSerdeFactory bitmapSerde = RoaringBitmapSerdeFactory.INSTANCE;

    // The three maps share keys: storage index i maps to its start offset, its end offset and its
    // serialized roaring bitmap, written as three newline-separated JSON values in that order.
    for (int i = 0; i < prevRowStorages.size(); i++) {
      rowStorageStartOffsets.put(i, prevRowStorages.get(i).getStartRowOffset());
      rowStorageEndOffsets.put(i, prevRowStorages.get(i).getEndRowOffset());
      rowStorageBitmaps.put(
          i, bitmapSerde.getObjectStrategy()
                        .toBytes(new WrappedImmutableRoaringBitmap(bitmapManager.getBitmapHolders()
                                                                                .get(i)
                                                                                .getBitmap()))
      );
    }

    File bitmapFile = Files.createTempFile(tempDir.toPath(), "bitmapsAndOffsetsLocation", UUID.randomUUID().toString())
                           .toFile();

    try (SequenceWriter seq = objectMapper.writer().withRootValueSeparator("\n").writeValues(bitmapFile)) {
      seq.write(rowStorageBitmaps);
      seq.write(rowStorageStartOffsets);
      seq.write(rowStorageEndOffsets);
    }
    storageCRUD.write(bitmapsAndOffsetsLocation, bitmapFile);
    Files.delete(bitmapFile.toPath());
    URI metadataFileURI = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "metadataFile");

    // Metadata holds offsetMetadata, a map from storage index to segment file name, a constant
    // string, and the counters, in that order; unlike the compacted form, it carries no row count.
    Map<Integer, String> rowStorageNames = new HashMap<>();
    for (int i = 0; i < prevRowStorages.size(); i++) {
      rowStorageNames.put(i, prevRowStorages.get(i).getSegmentLocation().getName());
    }
    File metadataFile = Files.createTempFile(tempDir.toPath(), "metadataFile", UUID.randomUUID().toString()).toFile();
    try (SequenceWriter seq = objectMapper.writer().withRootValueSeparator("\n").writeValues(metadataFile)) {
      seq.write(offsetMetadata);
      seq.write(rowStorageNames);
      seq.write("2");
      seq.write(globalCounters);
    }
    storageCRUD.write(metadataFileURI, metadataFile);
    Files.delete(metadataFile.toPath());
  }

  /**
   * Writes only the valid rows, read through the cursor factory, into new compacted row storages and uploads them.
   */
  public void commitCompactedSnapshot(StorageCRUD storageCRUD, URI snapshotLocation, Object offsetMetadata)
      throws IOException
  {
    // Calls stop, then scans rows through asCursorFactory and copies them into new storages,
    // rotating whenever RowStorage reports full, and renumbers them from 0 while building a new
    // update index alongside. Example: if 10 rows were stored and 3 come back from the scan, the
    // snapshot holds 3 rows with ids 0, 1 and 2.
    stop();
    final long snapshotStartTime = System.nanoTime();
    // Row count of the live update index, checked at the end against the number of rows the scan
    // copied; a mismatch throws before anything is uploaded.
    int currentSize = upsertManager.getRowCount();
    URI baseSnapshotLocation = UpsertSnapshotStorageUtils.appendToUri(snapshotLocation, "compacted");
    final CursorFactory cursorFactory = asCursorFactory();

    try (CursorHolder cursorHolder = cursorFactory.makeCursorHolder(CursorBuildSpec.FULL_SCAN)) {

      RowSignature rowSignature = cursorFactory.getRowSignature();

      // Maps each column name to its position in rowSignature, the same order in which values are
      // placed in each row array.
      Map<String, Integer> dimToIndexMap = new HashMap<>();

      for (int i = 0; i < rowSignature.size(); i++) {
        dimToIndexMap.put(rowSignature.getColumnName(i), i);
      }

      int index = 0;

      RowStorage rowStorage = new RowStorage(
          maxCompactionSegmentRows,
          index,
          schema,
          keyColumnsList,
          objectMapper,
          segmentWriteOutMediumFactory,
          versionColumnName,
          rowSignature
      );
      rowStorage.setDimToIndexMap(dimToIndexMap);

      // Compacted storages and the new index stay in this local directory until upload, and the
      // directory is deleted after the index upload.
      File compactedSnapshotLocalDirectory = FileUtils.createTempDir("compactedSnapshotLocalDir");

      // Write the cursor contents in a side buffer
      final Cursor cursor = cursorHolder.asCursor();
      assert cursor != null;
      final ColumnSelectorFactory columnSelectorFactory = cursor.getColumnSelectorFactory();

      List<ColumnValueSelector<?>> columnValueSelectors = new ArrayList<>();
      List<ColumnValueSelector<?>> keyColumnSelectors = new ArrayList<>();

      // Read as a long for each row and stored with that row's keys in the new update index.
      final ColumnValueSelector<?> versionColumnSelector = columnSelectorFactory.makeColumnValueSelector(
          versionColumnName);

      for (int i = 0; i < rowSignature.size(); i++) {
        columnValueSelectors.add(columnSelectorFactory.makeColumnValueSelector(rowSignature.getColumnName(i)));
      }

      for (String column : keyColumnsList) {
        keyColumnSelectors.add(columnSelectorFactory.makeColumnValueSelector(column));
      }

      final UpsertManager compactedUpsertManager = new UpsertManager(
          keyColumnsList,
          versionColumnName,
          objectMapper,
          FileUtils.createTempDirInLocation(
              compactedSnapshotLocalDirectory.toPath(),
              "rocksDBSnapshot"
          ),
          null,
          0
      );
      compactedUpsertManager.init();

      List<RowStorage> compactedRowStorages = new ArrayList<>();

      while (!cursor.isDone()) {
        // currIndex is the row's new id in the compacted snapshot, equal to its position in the
        // scan.
        int currIndex = index++;
        Object[] row = new Object[columnValueSelectors.size()];
        for (int i = 0; i < columnValueSelectors.size(); i++) {
          row[i] = columnValueSelectors.get(i).getObject();
        }

        // Values go in rowSignature order, while key values are read separately in keyColumnsList
        // order.
        rowStorage.addRowWithoutInvertedIndex(row, rowSignature);
        Object[] keyCols = new Object[keyColumnsList.size()];
        for (int i = 0; i < keyColumnSelectors.size(); i++) {
          keyCols[i] = keyColumnSelectors.get(i).getObject();
        }
        long versionValue = versionColumnSelector.getLong();
        compactedUpsertManager.put(keyCols, currIndex, versionValue);

        // A full storage is spilled at once without a bitmap, and the next one starts at index,
        // the next row's id, so offsets stay contiguous.
        if (rowStorage.isFull()) {
          final boolean spilled = rowStorage.spill(compactedSnapshotLocalDirectory, null);

          if (!spilled) {
            throw DruidException.defensive("spill failed");
          }
          compactedRowStorages.add(rowStorage);
          rowStorage = new RowStorage(
              maxCompactionSegmentRows,
              index,
              schema,
              keyColumnsList,
              objectMapper,
              segmentWriteOutMediumFactory,
              versionColumnName,
              rowSignature
          );
          rowStorage.setDimToIndexMap(dimToIndexMap);
        }

        cursor.advance();
      }

      // The last storage is marked full before it is spilled; when the scan returns no rows, no
      // storage is written.
      if (rowStorage.size() > 0) {
        rowStorage.markFull();
        final boolean spilled = rowStorage.spill(compactedSnapshotLocalDirectory, null);

        if (!spilled) {
          throw DruidException.defensive("spill failed");
        }
        compactedRowStorages.add(rowStorage);
      }

      // index now equals the number of rows copied.
      DruidException.conditionalDefensive(
          currentSize == index,
          "Incorrect row count for snapshot. Expected [%d] but got [%d]",
          currentSize,
          index
      );

      // Build time covers the scan and the local spills, measured from after stop.
      final long snapshotBuildEndTime = System.nanoTime();
      ServiceMetricEvent.Builder eventBuilder = new ServiceMetricEvent.Builder();
      final long snapshotBuildMillis = TimeUnit.NANOSECONDS.toMillis(snapshotBuildEndTime - snapshotStartTime);
      eventBuilder.setMetric("snapshotBuildTimeMillis", snapshotBuildMillis);
      serviceEmitter.emit(eventBuilder);

      log.info("Recorded [%d] rows in snapshot", index);
      log.info("Uploading snapshot...");

      URI rowStorageLocation = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "rowStorages");

      for (RowStorage compactedRowStorage : compactedRowStorages) {
        final boolean success = compactedRowStorage.commitSnapshot(storageCRUD, rowStorageLocation);
        if (!success) {
          throw DruidException.defensive("snapshot upload failed");
        }
      }
      log.info("Uploaded [%d] segments", compactedRowStorages.size());

      URI updateIndexLocation = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "updateIndex");
      compactedUpsertManager.commitSnapshot(
          storageCRUD,
          updateIndexLocation,
          FileUtils.createTempDirInLocation(tempDir.toPath(), "snapshotUpdateIndex")
      );
      compactedUpsertManager.close();
      FileUtils.deleteDirectory(compactedSnapshotLocalDirectory);
      log.info("Uploaded update index");

      URI bitmapsAndOffsetsLocation = UpsertSnapshotStorageUtils.appendToUri(
          baseSnapshotLocation,
          "bitmapsAndOffsets"
      );
      Map<Integer, Integer> rowStorageStartOffsets = new HashMap<>();
      Map<Integer, Integer> rowStorageEndOffsets = new HashMap<>();
      Map<Integer, byte[]> rowStorageBitmaps = new HashMap<>();
      final BitmapSerdeFactory bitmapSerde = RoaringBitmapSerdeFactory.INSTANCE;

      for (int i = 0; i < compactedRowStorages.size(); i++) {
        rowStorageStartOffsets.put(i, compactedRowStorages.get(i).getStartRowOffset());
        rowStorageEndOffsets.put(i, compactedRowStorages.get(i).getEndRowOffset());
        // Every compacted row is valid, so each bitmap sets positions 0 up to size minus 1.
        // Example: a storage of 500 rows gets bits 0 to 499.
        final ImmutableRoaringBitmap immutableRoaringBitmap = ImmutableRoaringBitmap.bitmapOf();
        final MutableRoaringBitmap mutableRoaringBitmap = immutableRoaringBitmap.toMutableRoaringBitmap();
        mutableRoaringBitmap.add(0L, compactedRowStorages.get(i).size());

        rowStorageBitmaps.put(i, bitmapSerde.getObjectStrategy()
                                            .toBytes(new WrappedImmutableRoaringBitmap(mutableRoaringBitmap)));
      }

      File bitmapFile = Files.createTempFile(tempDir.toPath(), "bitmapsAndOffsetsLocation", UUID.randomUUID().toString())
                             .toFile();

      try (SequenceWriter seq = objectMapper.writer().withRootValueSeparator("\n").writeValues(bitmapFile)) {
        seq.write(rowStorageBitmaps);
        seq.write(rowStorageStartOffsets);
        seq.write(rowStorageEndOffsets);
      }
      storageCRUD.write(bitmapsAndOffsetsLocation, bitmapFile);
      Files.delete(bitmapFile.toPath());
      log.info("Uploaded stream metadata and bitmaps");

      URI metadataFileURI = UpsertSnapshotStorageUtils.appendToUri(baseSnapshotLocation, "metadataFile");

      // Same layout as the intermediate metadata, except that the total row count comes between
      // the names and the constant string.
      Map<Integer, String> rowStorageNames = new HashMap<>();
      for (int i = 0; i < compactedRowStorages.size(); i++) {
        rowStorageNames.put(i, compactedRowStorages.get(i).getSegmentLocation().getName());
      }

      File metadataFile = Files.createTempFile(tempDir.toPath(), "metadataFile", UUID.randomUUID().toString())
                               .toFile();
      try (SequenceWriter seq = objectMapper.writer()
                                            .withRootValueSeparator("\n")
                                            .writeValues(metadataFile)) {
        seq.write(offsetMetadata);
        seq.write(rowStorageNames);
        seq.write(index);
        seq.write("2");
        seq.write(this.globalCounters);
      }
      storageCRUD.write(metadataFileURI, metadataFile);
      Files.delete(metadataFile.toPath());
      // snapshotTimeMillis spans both build and upload, from the same start as the build metric.
      final long snapshotEndTime = System.nanoTime();
      final long snapshotMillis = TimeUnit.NANOSECONDS.toMillis(snapshotEndTime - snapshotStartTime);
      eventBuilder = new ServiceMetricEvent.Builder();
      eventBuilder.setMetric("snapshotTimeMillis", snapshotMillis);
      serviceEmitter.emit(eventBuilder);

      log.info("Uploaded snapshot metadata");
    }
  }

  // keeps a reference to materialized column selectors of the snapshot for cursors to read from as well
  // as `bitmap` that has the valid rows.
  final static class CursorState
  {

    /**
     * Storage the cursor reads from; the same object is referenced by every snapshot that includes
     * it.
     */
    final RowStorage rowStorage;
    /**
     * For the current storage, obtained for its row count at snapshot time, since that storage
     * keeps receiving rows after the snapshot is taken.
     */
    final ImmutableRoaringBitmap bitmap;

    /**
     * Number of valid rows, used for getting a cursor's iterator's length.
     */
    final int numValidRows;

    private CursorState(RowStorage rowStorage, ImmutableRoaringBitmap bitmap, int numValidRows)
    {
      this.rowStorage = rowStorage;
      this.bitmap = bitmap;
      this.numValidRows = numValidRows;
    }
  }
}
