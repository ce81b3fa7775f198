package io.imply.druid.upsert.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One BitmapHolder per row storage, in row order: the finished storages' and, last, the one of the
 * storage being written.
 */
public class BitmapManager
{
  private final List<BitmapHolder> bitmapHolders = new ArrayList<>();

  public void initialize(List<BitmapHolder> holders)
  {
    bitmapHolders.addAll(holders);
  }

  public void registerCurrentRowStorage(RowStorage rowStorage)
  {
    bitmapHolders.add(new BitmapHolder(rowStorage));
  }

  /**
   * Fixes the size of the current storage's holder to the rows the storage holds now.
   */
  public void finalizeCurrentRowStorage(RowStorage rowStorage)
  {
    // Only the last holder, the one for the storage being written, is finalized.
    bitmapHolders.get(bitmapHolders.size() - 1).finalizeSize();
  }

  /**
   * Marks the rows with these global row ids invalid in the holders that cover them.
   */
  public void updateNewInvalidRows(Set<Integer> newInvalidRows)
  {
    for (int rowId : newInvalidRows) {
      for (BitmapHolder holder : bitmapHolders) {
        // A holder covers [start, start + size). For example, start 100 and size 50 maps row 120
        // to position 20. Ids that no holder covers are dropped.
        if (rowId >= holder.getStartRowOffset() && rowId < holder.getStartRowOffset() + holder.size()) {
          holder.invalidate(rowId - holder.getStartRowOffset());
          // The search stops at the first holder that covers the id.
          break;
        }
      }
    }
  }

  public List<BitmapHolder> getBitmapHolders()
  {
    return bitmapHolders;
  }
}
