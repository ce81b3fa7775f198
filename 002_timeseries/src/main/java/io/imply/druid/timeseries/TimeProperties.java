package io.imply.druid.timeseries;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.granularity.PeriodGranularity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

/**
 * The buckets a time series is kept in: periods from the origin (the epoch when null), in the time
 * zone (UTC when null).
 */
public class TimeProperties
{
  /**
   * All bucketing goes through this granularity, so the getters report its values rather than the
   * constructor arguments.
   */
  private final PeriodGranularity granularity;

  @JsonCreator
  public TimeProperties(
      @JsonProperty("period") Period period,
      @JsonProperty("origin") @Nullable DateTime origin,
      @JsonProperty("timeZone") @Nullable DateTimeZone timeZone
  )
  {
    this.granularity = new PeriodGranularity(period, origin, timeZone);
  }

  @JsonProperty
  public Period getPeriod()
  {
    return granularity.getPeriod();
  }

  @JsonProperty
  @Nullable
  public DateTime getOrigin()
  {
    return granularity.getOrigin();
  }

  @JsonProperty
  public DateTimeZone getTimeZone()
  {
    return granularity.getTimeZone();
  }

  /**
   * Returns the start of the bucket holding the timestamp, in epoch millis; two timestamps share a
   * bucket exactly when this returns the same value.
   */
  public long bucketStart(long timestamp)
  {
    return granularity.bucketStart(timestamp);
  }
}
