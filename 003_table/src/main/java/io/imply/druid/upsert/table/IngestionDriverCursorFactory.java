/*
 * Exposes the driver's rows as one Druid cursor by chaining a cursor per row storage over a
 * snapshot of IngestionDriver.CursorState entries. makeCursorHolder builds each storage cursor
 * lazily. Its chained cursor reads columns from whichever storage is at the current position, and
 * IngestionDriver.getNextCursorPosition chooses that position. All storages' signatures are merged
 * into one, so every row is read through a single schema. getRowSignature takes and releases its
 * own snapshot on each call.
 */
package io.imply.druid.upsert.table;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.druid.collections.ResourceHolder;
import org.apache.druid.data.input.Row;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.Cursor;
import org.apache.druid.segment.CursorBuildSpec;
import org.apache.druid.segment.CursorFactory;
import org.apache.druid.segment.CursorHolder;
import org.apache.druid.segment.RowAdapters;
import org.apache.druid.segment.RowBasedColumnSelectorFactory;
import org.apache.druid.segment.column.ColumnCapabilities;
import org.apache.druid.segment.column.RowSignature;
import org.roaringbitmap.PeekableIntIterator;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

/**
 * Reads the driver's table from the snapshot current when a cursor holder is made: the valid rows
 * of each row storage in row-id order, storage after storage. The holder keeps the snapshot until
 * it is closed.
 */
public class IngestionDriverCursorFactory implements CursorFactory
{
  private final IngestionDriver driver;

  public IngestionDriverCursorFactory(IngestionDriver driver)
  {
    this.driver = driver;
  }

  /**
   * Folds every storage's signature into one with IngestionDriver.mergeRowSignatures, starting
   * from empty; with no storages the result is empty.
   */
  private static RowSignature mergedSignature(List<IngestionDriver.CursorState> states)
  {
    RowSignature signature = RowSignature.empty();
    for (IngestionDriver.CursorState state : states) {
      signature = IngestionDriver.mergeRowSignatures(signature, state.rowStorage.getRowSignature());
    }
    return signature;
  }

  @Override
  public CursorHolder makeCursorHolder(CursorBuildSpec spec)
  {
    // The snapshot stays open for the holder's life and is released only in close.
    final ResourceHolder<List<IngestionDriver.CursorState>> snapshot = driver.readSnapshot();
    final RowSignature signature = mergedSignature(snapshot.get());
    final List<Supplier<CursorHolder>> cursorHolders = new ArrayList<>();
    final List<Supplier<Cursor>> cursors = new ArrayList<>();
    for (IngestionDriver.CursorState state : snapshot.get()) {
      // Memoized, so each storage cursor, including its getRows load, is built once on first use
      // and then shared.
      final Supplier<Cursor> cursor = Suppliers.memoize(() -> new StorageCursor(state, signature));
      cursors.add(cursor);
      // The inner method reference serves as the holder's asCursor, so these holders hand back the
      // same memoized cursor.
      cursorHolders.add(() -> cursor::get);
    }
    final Cursor chainedCursor = new Cursor()
    {
      // Fields are set in declaration order, so position is already chosen before the selector
      // factory below can read it.
      private int position = IngestionDriver.getNextCursorPosition(cursorHolders, cursors, 0);
      // The row supplier follows position, so selectors made once keep reading the current row
      // after the chain moves to another storage. The cast holds because every cursor here is a
      // StorageCursor.
      private final ColumnSelectorFactory columnSelectorFactory = RowBasedColumnSelectorFactory.create(
          RowAdapters.standardRow(),
          () -> ((StorageCursor) cursors.get(position).get()).row(),
          signature,
          false,
          false
      );

      @Override
      public ColumnSelectorFactory getColumnSelectorFactory()
      {
        return columnSelectorFactory;
      }

      @Override
      public void advance()
      {
        // Steps within the current storage first, then getNextCursorPosition decides from position
        // whether to stay or move on.
        cursors.get(position).get().advance();
        position = IngestionDriver.getNextCursorPosition(cursorHolders, cursors, position);
      }

      @Override
      public void advanceUninterruptibly()
      {
        advance();
      }

      @Override
      public boolean isDone()
      {
        // Done once position is past the last storage.
        return position >= cursors.size();
      }

      @Override
      public boolean isDoneOrInterrupted()
      {
        return isDone() || Thread.currentThread().isInterrupted();
      }

      @Override
      public void reset()
      {
        // Resetting every storage cursor builds any that were not built yet, before the first
        // position is chosen again.
        cursors.forEach(cursor -> cursor.get().reset());
        position = IngestionDriver.getNextCursorPosition(cursorHolders, cursors, 0);
      }
    };
    return new CursorHolder()
    {
      @Override
      public Cursor asCursor()
      {
        return chainedCursor;
      }

      @Override
      public void close()
      {
        // Releases the snapshot taken in makeCursorHolder.
        snapshot.close();
      }
    };
  }

  @Override
  public RowSignature getRowSignature()
  {
    // A short-lived snapshot, closed by the try block as soon as the signature is merged.
    try (ResourceHolder<List<IngestionDriver.CursorState>> snapshot = driver.readSnapshot()) {
      return mergedSignature(snapshot.get());
    }
  }

  @Override
  public ColumnCapabilities getColumnCapabilities(String column)
  {
    // Each call merges the signature again from a fresh snapshot.
    return getRowSignature().getColumnCapabilities(column);
  }

  /**
   * The valid rows of one storage, by position.
   */
  private static class StorageCursor implements Cursor
  {
    private final List<? extends Row> rows;
    private final ImmutableRoaringBitmap validRows;
    private final ColumnSelectorFactory columnSelectorFactory;
    /**
     * Walks the valid positions. position is the last one taken, and done is set once the iterator
     * is exhausted.
     */
    private PeekableIntIterator positions;
    private int position;
    private boolean done;

    StorageCursor(IngestionDriver.CursorState state, RowSignature signature)
    {
      try {
        // All of the storage's rows are loaded here. An IOException is rethrown unchecked because
        // this runs inside a Supplier, which cannot throw checked exceptions.
        this.rows = state.rowStorage.getRows();
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      this.validRows = state.bitmap;
      this.columnSelectorFactory =
          RowBasedColumnSelectorFactory.create(RowAdapters.standardRow(), this::row, signature, false, false);
      // Puts the cursor on the first valid row, or marks it done if no row is valid.
      reset();
    }

    Row row()
    {
      // An index into rows, meaningful only while the cursor is not done.
      return rows.get(position);
    }

    @Override
    public ColumnSelectorFactory getColumnSelectorFactory()
    {
      return columnSelectorFactory;
    }

    @Override
    public void advance()
    {
      // Past the last valid position, position keeps its old value and only done changes.
      if (positions.hasNext()) {
        position = positions.next();
      } else {
        done = true;
      }
    }

    @Override
    public void advanceUninterruptibly()
    {
      advance();
    }

    @Override
    public boolean isDone()
    {
      return done;
    }

    @Override
    public boolean isDoneOrInterrupted()
    {
      return isDone() || Thread.currentThread().isInterrupted();
    }

    @Override
    public void reset()
    {
      // A fresh iterator restarts at the lowest valid position, and advance then moves onto it.
      // For example, valid rows {2, 5} give 2, then 5, then done.
      positions = validRows.getIntIterator();
      done = false;
      advance();
    }
  }
}
