package io.imply.druid.serde.utils;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * A growable list of primitive longs.
 */
public class ImplyLongArrayList extends LongArrayList
{
  public ImplyLongArrayList()
  {
    super();
  }

  public ImplyLongArrayList(int capacity)
  {
    super(capacity);
  }

  /**
   * The indexes of the values in ascending value order; equal values keep their list order.
   */
  public int[] sortedOrder()
  {
    final int[] order = new int[size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    // mergeSort is stable, so equal values keep list order. For example, [5, 3, 5] gives [1, 0,
    // 2].
    IntArrays.mergeSort(order, (lhs, rhs) -> Long.compare(getLong(lhs), getLong(rhs)));
    return order;
  }
}
