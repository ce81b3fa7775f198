package io.imply.druid.upsert.table;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.druid.data.input.InputRow;
import org.apache.druid.data.input.MapBasedRow;
import org.apache.druid.data.input.Row;
import org.apache.druid.segment.column.ColumnHolder;
import org.apache.druid.segment.column.ColumnType;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.segment.column.Types;
import org.apache.druid.segment.indexing.DataSchema;
import org.apache.druid.segment.writeout.SegmentWriteOutMediumFactory;
import org.apache.druid.storage.StorageCRUD;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

/**
 * The rows with ids [startRowOffset, endRowOffset), in id order, with their version, and the types
 * of their columns. Rows are held in memory until the storage is spilled to a file, from which
 * they are read back.
 */
public class RowStorage
{
  /**
   * When null there is no row limit, and isFull turns true only after markFull.
   */
  @Nullable
  private final Integer maxRows;
  private final int startRowOffset;
  private final ObjectMapper objectMapper;
  @Nullable
  private final String versionColumn;
  /**
   * Insertion order puts __time first, then columns in the order they are first seen;
   * getRowSignature reports them in that order.
   */
  private final Map<String, ColumnType> columnTypes = new LinkedHashMap<>();
  @Nullable
  private List<MapBasedRow> rows = new ArrayList<>();
  private int size;
  private boolean full;
  private Map<String, Integer> dimToIndexMap;
  private File segmentLocation;

  public RowStorage(
      @Nullable Integer maxRows,
      int startRowOffset,
      DataSchema schema,
      List<String> keyColumns,
      ObjectMapper objectMapper,
      SegmentWriteOutMediumFactory segmentWriteOutMediumFactory,
      @Nullable String versionColumn,
      @Nullable RowSignature rowSignature
  )
  {
    this.maxRows = maxRows;
    this.startRowOffset = startRowOffset;
    this.objectMapper = objectMapper;
    this.versionColumn = versionColumn;
    columnTypes.put(ColumnHolder.TIME_COLUMN_NAME, ColumnType.LONG);
    if (rowSignature != null) {
      for (String column : rowSignature.getColumnNames()) {
        // A column with no type in the signature is kept with a null type; the first non-null
        // value of that column passes through widen with it.
        columnTypes.put(column, rowSignature.getColumnType(column).orElse(null));
      }
    }
  }

  public int getStartRowOffset()
  {
    return startRowOffset;
  }

  public int getEndRowOffset()
  {
    return startRowOffset + size;
  }

  public boolean isFull()
  {
    // A storage limited to 2 rows reports full at size 2, even if it was never marked.
    return full || (maxRows != null && size >= maxRows);
  }

  public void markFull()
  {
    full = true;
  }

  public int size()
  {
    return size;
  }

  /**
   * Appends the row and returns its row id.
   */
  public int addRow(InputRow row)
  {
    final Map<String, Object> event = new HashMap<>();
    for (String dimension : row.getDimensions()) {
      final Object value = row.getRaw(dimension);
      if (value != null) {
        // Only non-null values affect the type, but a null value is still stored under its column.
        columnTypes.merge(dimension, typeOf(value), RowStorage::widen);
      }
      event.put(dimension, value);
    }
    if (versionColumn != null && event.get(versionColumn) == null) {
      // A row without a version counts as version 0, as in the upsert index; the column is kept so
      // that compaction reads every row's version.
      event.put(versionColumn, 0L);
      columnTypes.merge(versionColumn, ColumnType.LONG, RowStorage::widen);
    }
    rows.add(new MapBasedRow(row.getTimestampFromEpoch(), event));
    // The id is taken before size grows: with startRowOffset 10 and size 3 this returns 13 and
    // size becomes 4.
    return startRowOffset + size++;
  }

  /**
   * Appends a row whose values follow the columns of setDimToIndexMap, __time among them.
   */
  public void addRowWithoutInvertedIndex(Object[] row, RowSignature rowSignature)
  {
    final Map<String, Object> event = new HashMap<>();
    // setDimToIndexMap must be called first; each column's value is read from the array at its
    // index.
    dimToIndexMap.forEach((column, index) -> event.put(column, row[index]));
    // The timestamp leaves the event so it is not stored a second time as a column. It must be a
    // Number.
    final Object timestamp = event.remove(ColumnHolder.TIME_COLUMN_NAME);
    rows.add(new MapBasedRow(((Number) timestamp).longValue(), event));
    size++;
  }

  public void setDimToIndexMap(Map<String, Integer> dimToIndexMap)
  {
    this.dimToIndexMap = dimToIndexMap;
  }

  private static ColumnType typeOf(Object value)
  {
    // Integer and Long give LONG, any other Number gives DOUBLE, a Map gives NESTED_DATA, and
    // everything else, lists included, gives STRING.
    if (value instanceof Long || value instanceof Integer) {
      return ColumnType.LONG;
    } else if (value instanceof Number) {
      return ColumnType.DOUBLE;
    } else if (value instanceof Map) {
      return ColumnType.NESTED_DATA;
    }
    return ColumnType.STRING;
  }

  @Nullable
  private static ColumnType widen(@Nullable ColumnType type, ColumnType other)
  {
    // A value whose type cannot be merged keeps the column's earlier type instead of failing the
    // row.
    try {
      return ColumnType.leastRestrictiveType(type, other);
    }
    catch (Types.IncompatibleTypeException e) {
      return type;
    }
  }

  public RowSignature getRowSignature()
  {
    final RowSignature.Builder builder = RowSignature.builder();
    columnTypes.forEach(builder::add);
    return builder.build();
  }

  /**
   * The rows by position; a row that was invalid when the storage was spilled is null.
   */
  List<? extends Row> getRows() throws IOException
  {
    // The field is read once, so this check and the return see the same list.
    final List<MapBasedRow> inMemory = rows;
    if (inMemory != null) {
      return inMemory;
    }
    final List<MapBasedRow> read = new ArrayList<>(size);
    // Each JSON object comes back as a Map and each JSON null as null. The timestamp may be read
    // as an Integer or a Long, so it goes through Number.
    try (MappingIterator<Map<String, Object>> iterator = objectMapper.readerFor(Object.class).readValues(segmentLocation)) {
      while (iterator.hasNext()) {
        final Map<String, Object> row = iterator.next();
        // A null row keeps its place, so index i is still row id startRowOffset + i.
        read.add(row == null ? null : new MapBasedRow(
            ((Number) row.get("timestamp")).longValue(),
            (Map<String, Object>) row.get("event")
        ));
      }
    }
    return read;
  }

  /**
   * Writes the rows to a new file in the folder, one JSON value per line, and frees their memory.
   * Rows outside validRows, when given, are written as null: they can never become valid again.
   */
  public boolean spill(File dir, @Nullable ImmutableRoaringBitmap validRows) throws IOException
  {
    // The random suffix keeps two spills with the same start offset from writing to the same file.
    final File file = new File(dir, "rowStorage-" + startRowOffset + "-" + UUID.randomUUID());
    try (SequenceWriter writer = objectMapper.writer().withRootValueSeparator("\n").writeValues(file)) {
      for (int i = 0; i < size; i++) {
        final MapBasedRow row = rows.get(i);
        // validRows is indexed by position in this storage, not by row id.
        if (validRows != null && !validRows.contains(i)) {
          writer.write(null);
        } else {
          writer.write(Map.of("timestamp", row.getTimestampFromEpoch(), "event", row.getEvent()));
        }
      }
    }
    segmentLocation = file;
    rows = null;
    return true;
  }

  /**
   * Uploads the spilled file under the location, with its own name.
   */
  public boolean commitSnapshot(StorageCRUD storageCRUD, URI location) throws IOException
  {
    // Rows that were never spilled are not uploaded, and false is returned.
    if (segmentLocation == null) {
      return false;
    }
    storageCRUD.write(UpsertSnapshotStorageUtils.appendToUri(location, segmentLocation.getName()), segmentLocation);
    return true;
  }

  public File getSegmentLocation()
  {
    return segmentLocation;
  }
}
