package io.imply.druid.upsert.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters shared across the indexer, written with each snapshot.
 */
public class GlobalCounters
{
  /**
   * Atomic, so concurrent increments need no lock; serialized through the getter.
   */
  private final AtomicLong eventCount = new AtomicLong();

  public void incrementEventCount()
  {
    eventCount.incrementAndGet();
  }

  @JsonProperty
  public long getEventCount()
  {
    return eventCount.get();
  }
}
