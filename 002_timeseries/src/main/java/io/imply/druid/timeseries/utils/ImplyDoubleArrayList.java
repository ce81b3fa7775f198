/*
 * A fastutil DoubleArrayList subclass that adds no behaviour; both constructors pass straight
 * through to the parent.
 */
package io.imply.druid.timeseries.utils;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

/**
 * A growable list of primitive doubles.
 */
public class ImplyDoubleArrayList extends DoubleArrayList
{
  public ImplyDoubleArrayList()
  {
    super();
  }

  public ImplyDoubleArrayList(int capacity)
  {
    super(capacity);
  }
}
