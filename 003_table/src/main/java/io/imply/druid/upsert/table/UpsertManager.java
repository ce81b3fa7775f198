package io.imply.druid.upsert.table;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.data.input.InputRow;
import org.apache.druid.java.util.common.FileUtils;
import org.apache.druid.segment.column.ColumnHolder;
import org.apache.druid.storage.StorageCRUD;
import org.rocksdb.Checkpoint;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * The upsert index: for each key, the row id and version of its visible row, kept in RocksDB. A
 * row hides the key's earlier row unless that one has a higher version; rows without a version
 * count as version 0.
 */
public class UpsertManager
{
  private final List<String> keyColumns;
  private final String versionColumn;
  private final ObjectMapper objectMapper;
  private final File dir;
  @Nullable
  private final File restoreDir;
  /**
   * The count starts from startRowCount, so a restored store keeps its count. Only updateRow and
   * put change it; it is never read from RocksDB.
   */
  private int rowCount;
  private RocksDB db;

  public UpsertManager(
      List<String> keyColumns,
      String versionColumn,
      ObjectMapper objectMapper,
      File dir,
      @Nullable File restoreDir,
      int startRowCount
  )
  {
    this.keyColumns = keyColumns;
    this.versionColumn = versionColumn;
    this.objectMapper = objectMapper;
    this.dir = dir;
    this.restoreDir = restoreDir;
    this.rowCount = startRowCount;
  }

  /**
   * Opens the store in the restore folder when one is given, else a new store in the folder.
   */
  public void init()
  {
    RocksDB.loadLibrary();
    try (Options options = new Options().setCreateIfMissing(true)) {
      // A restore folder is opened in place. Otherwise each init creates a new temporary folder
      // under dir.
      final File path = restoreDir != null ? restoreDir : FileUtils.createTempDirInLocation(dir.toPath(), "rocksDBSnapshot");
      db = RocksDB.open(options, path.getAbsolutePath());
    }
    catch (RocksDBException e) {
      throw new RuntimeException(e);
    }
  }

  public void close()
  {
    // A second call does nothing.
    if (db != null) {
      db.close();
      db = null;
    }
  }

  /**
   * Records the row as the key's visible row, or with rowId -1 deletes the key, and returns the id
   * of the row that is now hidden: the key's earlier row, or this row when the earlier one has a
   * higher version; null when no row is hidden.
   */
  @Nullable
  public Integer updateRow(InputRow row, int rowId, boolean isSnapshot)
  {
    final Object[] keyValues = new Object[keyColumns.size()];
    for (int i = 0; i < keyValues.length; i++) {
      // A __time key column uses the row's epoch milliseconds; any other key column uses its raw
      // value.
      keyValues[i] = ColumnHolder.TIME_COLUMN_NAME.equals(keyColumns.get(i))
                     ? row.getTimestampFromEpoch()
                     : row.getRaw(keyColumns.get(i));
    }
    final Object version = row.getRaw(versionColumn);
    try {
      // The key is the JSON of the value array, so the number 1 and the string "1" are different
      // keys.
      final byte[] key = objectMapper.writeValueAsBytes(keyValues);
      final byte[] existing = db.get(key);
      // Deleting a key that is not present changes nothing and hides no row.
      if (rowId == -1) {
        if (existing == null) {
          return null;
        }
        db.delete(key);
        rowCount--;
        return ByteBuffer.wrap(existing).getInt();
      }
      // The version must be a Number; a missing version counts as 0.
      final long rowVersion = version == null ? 0 : ((Number) version).longValue();
      // Only a strictly higher stored version keeps the earlier row, so with equal versions the
      // newer row wins. The stored version sits after the 4-byte row id.
      if (existing != null && ByteBuffer.wrap(existing).getLong(Integer.BYTES) > rowVersion) {
        return rowId;
      }
      db.put(key, entry(rowId, rowVersion));
      if (existing == null) {
        rowCount++;
        return null;
      }
      return ByteBuffer.wrap(existing).getInt();
    }
    catch (RocksDBException | JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Records a key that is not in the index yet.
   */
  public void put(Object[] keyValues, int rowId, long version)
  {
    try {
      db.put(objectMapper.writeValueAsBytes(keyValues), entry(rowId, version));
      rowCount++;
    }
    catch (RocksDBException | JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] entry(int rowId, long version)
  {
    // A 12-byte entry, the int row id followed by the long version. For example, entry(5, 2)
    // starts with the bytes 00 00 00 05.
    return ByteBuffer.allocate(Integer.BYTES + Long.BYTES).putInt(rowId).putLong(version).array();
  }

  /**
   * The number of keys with a visible row.
   */
  public int getRowCount()
  {
    return rowCount;
  }

  /**
   * Writes a checkpoint of the store under localDir, uploads its files under the location and
   * deletes localDir.
   */
  public void commitSnapshot(StorageCRUD storageCRUD, URI location, File localDir) throws IOException
  {
    // RocksDB creates the checkpoint folder itself and fails if it already exists.
    final File checkpointDir = new File(localDir, "checkpoint");
    try (Checkpoint checkpoint = Checkpoint.create(db)) {
      checkpoint.createCheckpoint(checkpointDir.getAbsolutePath());
    }
    catch (RocksDBException e) {
      throw new IOException(e);
    }
    // Only the files directly in the checkpoint are uploaded, each under its own name.
    for (File file : checkpointDir.listFiles()) {
      storageCRUD.write(UpsertSnapshotStorageUtils.appendToUri(location, file.getName()), file);
    }
    // The whole local folder, checkpoint included, is removed after the upload.
    FileUtils.deleteDirectory(localDir);
  }
}
