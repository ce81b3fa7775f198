package io.imply.druid.upsert.table;

import javax.annotation.Nullable;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * The valid rows of one row storage, by position in the storage. Rows are valid until marked
 * invalid; the holder of the storage being written grows with it until it is finalized.
 */
public class BitmapHolder
{
  private final int startRowOffset;
  private final MutableRoaringBitmap invalidRows = new MutableRoaringBitmap();
  @Nullable
  private RowStorage growingRowStorage;
  private int size;

  /**
   * The size stays 0 until finalized; until then size() reads the live storage.
   */
  BitmapHolder(RowStorage rowStorage)
  {
    this.startRowOffset = rowStorage.getStartRowOffset();
    this.growingRowStorage = rowStorage;
  }

  void finalizeSize()
  {
    // The size must be read before the storage is dropped, because size() reads through the
    // storage.
    size = size();
    growingRowStorage = null;
  }

  int getStartRowOffset()
  {
    return startRowOffset;
  }

  /**
   * The position is relative to startRowOffset, not a global row id.
   */
  synchronized void invalidate(int position)
  {
    invalidRows.add(position);
  }

  public ImmutableRoaringBitmap getBitmap()
  {
    // While the storage is still growing, successive calls may cover more rows.
    return getBitmap(size());
  }

  /**
   * A copy of the valid rows among the first size rows.
   */
  public synchronized ImmutableRoaringBitmap getBitmap(int size)
  {
    final MutableRoaringBitmap validRows = new MutableRoaringBitmap();
    // For example, size 5 with position 2 invalid gives {0,1,3,4}. Invalid positions at or beyond
    // size are ignored.
    validRows.add(0L, size);
    validRows.andNot(invalidRows);
    return validRows.toImmutableRoaringBitmap();
  }

  /**
   * The number of rows the holder covers, valid or not.
   */
  public int size()
  {
    return growingRowStorage != null ? growingRowStorage.size() : size;
  }
}
