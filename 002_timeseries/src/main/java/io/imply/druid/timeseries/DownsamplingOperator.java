package io.imply.druid.timeseries;

/**
 * How the values that fall in one bucket are combined. A value enters as {@link #first} and two
 * partial results are combined with {@link #merge}.
 */
public enum DownsamplingOperator
{
  SUM,
  MIN,
  MAX,
  COUNT;

  public double first(double value)
  {
    // COUNT turns each value into 1, and merge adds the counts, so three values give 3.
    return this == COUNT ? 1 : value;
  }

  public double merge(double lhs, double rhs)
  {
    switch (this) {
      case MIN:
        return Math.min(lhs, rhs);
      case MAX:
        return Math.max(lhs, rhs);
      default:
        // SUM and COUNT both combine by addition.
        return lhs + rhs;
    }
  }
}
