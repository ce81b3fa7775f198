package io.imply.druid.serde.utils;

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
}
