/*
 * Holds the output name and the behaviour shared by the simple-series factories. The buffered path
 * wraps the heap aggregator from factorize. deserialize and finalizeComputation return values
 * unchanged. Intermediate and result types are both the simple series complex type unless a
 * subclass overrides getIntermediateType.
 */
package io.imply.druid.timeseries.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.segment.serde.simpletimeseries.SimpleTimeSeriesContainerComplexMetricSerde;

import java.util.Comparator;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.UOE;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.aggregation.BufferAggregator;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.column.ColumnType;

/**
 * Base of the factories whose aggregates are simple time series, held on the heap.
 */
public abstract class BaseTimeSeriesAggregatorFactory extends AggregatorFactory
{
  /**
   * getResultType returns getIntermediateType, so a subclass that overrides the latter changes
   * both.
   */
  public static final ColumnType TYPE = ColumnType.ofComplex(SimpleTimeSeriesContainerComplexMetricSerde.TYPE_NAME);

  protected final String name;

  protected BaseTimeSeriesAggregatorFactory(String name)
  {
    this.name = name;
  }

  @Override
  public BufferAggregator factorizeBuffered(ColumnSelectorFactory metricFactory)
  {
    // A new heap aggregator is built for each slot that is initialised, reading from the same
    // column selector factory.
    return new OnHeapBufferAggregator(() -> factorize(metricFactory));
  }

  @Override
  public Comparator getComparator()
  {
    throw new UOE("Time series have no order.");
  }

  @Override
  public Object deserialize(Object object)
  {
    return object;
  }

  @Nullable
  @Override
  public Object finalizeComputation(@Nullable Object object)
  {
    return object;
  }

  @Override
  @JsonProperty
  public String getName()
  {
    return name;
  }

  @Override
  public ColumnType getIntermediateType()
  {
    return TYPE;
  }

  @Override
  public ColumnType getResultType()
  {
    return getIntermediateType();
  }

  @Override
  public int getMaxIntermediateSize()
  {
    // The buffer only reserves a slot; OnHeapBufferAggregator never reads or writes those bytes,
    // so a small fixed size is enough.
    return Integer.BYTES;
  }
}
