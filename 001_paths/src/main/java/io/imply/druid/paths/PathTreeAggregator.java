package io.imply.druid.paths;

import java.util.List;

import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.segment.ColumnValueSelector;
import org.apache.druid.segment.DimensionSelector;

public class PathTreeAggregator implements Aggregator
{
  private final DimensionSelector pathColumn;
  private final ColumnValueSelector weightColumn;
  private final List<String[]> prefixes;
  private final int startIndex;
  private final PathTree tree;

  public PathTreeAggregator(
      DimensionSelector pathColumn,
      ColumnValueSelector weightColumn,
      List<String[]> prefixes,
      PathTreeConfig config
  )
  {
    this.pathColumn = pathColumn;
    this.weightColumn = weightColumn;
    this.prefixes = prefixes;
    this.startIndex = config.getStartIndex();
    this.tree = new PathTree(config);
  }

  @Override
  public void aggregate()
  {
    // The path column gives a list of frames, one per stack level, or a single frame as a String
    // for a stack of one frame. A null row is skipped and adds no weight.
    final Object stack = pathColumn.getObject();
    final List<String> stackDim = stack instanceof String ? List.of((String) stack) : (List<String>) stack;
    if (stackDim == null) {
      return;
    }

    // With no prefixes, every row is added. Otherwise a row is added only if, starting at
    // startIndex, its frames begin with at least one prefix. A matching row is added once, even if
    // several prefixes match.
    if (prefixes == null) {
      tree.addStack(stackDim, weightColumn.getLong());
    } else {
      for (String[] prefix : prefixes) {
        if (prefix.length + startIndex > stackDim.size()) {
          continue;
        }

        boolean matches = true;
        for (int i = 0; i < prefix.length; i++) {
          if (!prefix[i].equals(stackDim.get(startIndex + i))) {
            matches = false;
            break;
          }
        }

        if (matches) {
          tree.addStack(stackDim, weightColumn.getLong());
          // Only add an aggregation once
          break;
        }
      }
    }
  }

  @Override
  public Object get()
  {
    return tree;
  }

  @Override
  public float getFloat()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLong()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close()
  {

  }
}
