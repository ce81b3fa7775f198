/*
 * Wraps a simple time series that may be absent, so a missing value is still a non-null object
 * whose isNull can be asked. The serde turns empty bytes into a container holding null, and
 * @JsonValue makes the JSON form just the series, or null.
 */
package io.imply.druid.timeseries;

import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nullable;

/**
 * The value of a simple time-series column or aggregate: a series, or null.
 */
public class SimpleTimeSeriesContainer
{
  @Nullable
  private final SimpleTimeSeries simpleTimeSeries;

  /**
   * The constructor is private, so createFromInstance is the only way to make one.
   */
  private SimpleTimeSeriesContainer(@Nullable SimpleTimeSeries simpleTimeSeries)
  {
    this.simpleTimeSeries = simpleTimeSeries;
  }

  public static SimpleTimeSeriesContainer createFromInstance(@Nullable SimpleTimeSeries simpleTimeSeries)
  {
    return new SimpleTimeSeriesContainer(simpleTimeSeries);
  }

  public boolean isNull()
  {
    return simpleTimeSeries == null;
  }

  @JsonValue
  @Nullable
  public SimpleTimeSeries getSimpleTimeSeries()
  {
    return simpleTimeSeries;
  }
}
