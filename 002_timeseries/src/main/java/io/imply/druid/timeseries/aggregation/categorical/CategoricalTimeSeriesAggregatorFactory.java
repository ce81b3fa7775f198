/*
 * Creates the aggregators, combine logic and metadata for one categorical time-series metric.
 * factorize and factorizeBuffered choose the merge aggregator or the build aggregator depending on
 * whether timeseriesColumn is set, and pass each one the factory's single dictionary and its
 * capacity. combine first remaps both inputs into that same dictionary, so the ids in a combined
 * result can be read through it.
 */
package io.imply.druid.timeseries.aggregation.categorical;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.segment.serde.categoricaltimeseries.SerializedCategoricalTimeSeriesComplexMetricSerde;
import io.imply.druid.timeseries.OnheapCategoricalDictionary;
import io.imply.druid.timeseries.categorical.CategoricalDictionary;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeriesFromByteBufferAdapter;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.UOE;
import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.aggregation.BufferAggregator;
import org.apache.druid.query.cache.CacheKeyBuilder;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.column.ColumnType;

/**
 * Builds a categorical series from raw (timeColumn, dataColumn) rows, or merges the series of a
 * timeseriesColumn. All aggregators of one factory share one dictionary, so their ids agree.
 */
public class CategoricalTimeSeriesAggregatorFactory extends AggregatorFactory
{
  public static final Integer DEFAULT_MAX_ENTRIES = 300000;
  public static final ColumnType TYPE =
      ColumnType.ofComplex(SerializedCategoricalTimeSeriesComplexMetricSerde.TYPE_NAME);

  private final String name;
  @Nullable
  private final String dataColumn;
  @Nullable
  private final String timeColumn;
  @Nullable
  private final String timeseriesColumn;
  private final int maxEntries;
  @Nullable
  private final String multiMeasureColumn;
  /**
   * Created once per factory instance and never replaced; getOrComputeId calls from every
   * aggregator and from combine all reach this object, so an id means the same string in each of
   * them.
   */
  private final CategoricalDictionary globalDictionary;

  public CategoricalTimeSeriesAggregatorFactory(
      String name,
      @Nullable String dataColumn,
      @Nullable String timeColumn,
      @Nullable String timeseriesColumn,
      int maxEntries,
      @Nullable String multiMeasureColumn
  )
  {
    this.name = name;
    this.dataColumn = dataColumn;
    this.timeColumn = timeColumn;
    this.timeseriesColumn = timeseriesColumn;
    this.maxEntries = maxEntries;
    this.multiMeasureColumn = multiMeasureColumn;
    // Every constructed factory gets its own dictionary, so ids from two factory instances cannot
    // be compared directly; recreateStringTimeSeries maps a series from one dictionary into
    // another.
    this.globalDictionary = new OnheapCategoricalDictionary(maxEntries);
  }

  /**
   * The same series with its ids taken from the given dictionary.
   */
  public static SerializableCategoricalTimeSeries recreateStringTimeSeries(
      SerializableCategoricalTimeSeries timeSeries,
      CategoricalDictionary dictionary
  )
  {
    // Rebuilds the series point by point. Each id is turned back into its string through the
    // series' own dictionary, then into the target dictionary's id, and a new string gets a new id
    // there. Timestamps and point order are kept. Example: point (1000, 3), where 3 means "a" in
    // the source and "a" already has id 1 in the target, becomes (1000, 1).
    final CategoricalTimeSeries source = timeSeries.getTimeSeries();
    final CategoricalTimeSeries recreated = new CategoricalTimeSeries(source.getMaxEntries());
    for (int i = 0; i < source.size(); i++) {
      recreated.addDataPoint(
          source.getTimestamps().getLong(i),
          dictionary.getOrComputeId(timeSeries.getDictionary().lookupId(source.getDictIds().getInt(i)))
      );
    }
    return new SerializableCategoricalTimeSeries(recreated, dictionary);
  }

  @Override
  public Aggregator factorize(ColumnSelectorFactory metricFactory)
  {
    // A set timeseriesColumn wins, and the data and time columns are then not read at all, even if
    // they were given.
    if (timeseriesColumn != null) {
      return new CategoricalTimeSeriesMergeAggregator(
          metricFactory.makeColumnValueSelector(timeseriesColumn),
          globalDictionary,
          maxEntries
      );
    }
    return new CategoricalTimeSeriesDynamicBuildAggregator(
        metricFactory.makeColumnValueSelector(dataColumn),
        metricFactory.makeColumnValueSelector(timeColumn),
        globalDictionary,
        maxEntries
    );
  }

  @Override
  public BufferAggregator factorizeBuffered(ColumnSelectorFactory metricFactory)
  {
    if (timeseriesColumn != null) {
      return new CategoricalTimeSeriesMergeBufferAggregator(
          metricFactory.makeColumnValueSelector(timeseriesColumn),
          globalDictionary,
          maxEntries
      );
    }
    return new CategoricalTimeSeriesDynamicBuildBufferAggregator(
        metricFactory.makeColumnValueSelector(dataColumn),
        metricFactory.makeColumnValueSelector(timeColumn),
        globalDictionary,
        maxEntries
    );
  }

  @Override
  public Comparator getComparator()
  {
    // Any caller that needs to order results by this metric fails here.
    throw new UOE("Time series have no order.");
  }

  @Nullable
  @Override
  public Object combine(@Nullable Object lhs, @Nullable Object rhs)
  {
    // With one side null the other comes back as it is, without being remapped into the global
    // dictionary; with both null the result is null.
    if (lhs == null || rhs == null) {
      return lhs == null ? rhs : lhs;
    }
    // Both inputs are remapped, then appended lhs first and rhs second into one series capped at
    // maxEntries. compute then sorts by timestamp and keeps lhs points ahead of rhs points that
    // share a timestamp. The cap counts both sides: with maxEntries 300000, inputs of 200000 and
    // 150000 points throw tooManyEntries while rhs is being added.
    final CategoricalTimeSeries combined = new CategoricalTimeSeries(maxEntries);
    for (Object timeSeries : Arrays.asList(lhs, rhs)) {
      combined.addTimeSeries(
          recreateStringTimeSeries((SerializableCategoricalTimeSeries) timeSeries, globalDictionary).getTimeSeries()
      );
    }
    return new SerializableCategoricalTimeSeries(combined.compute(), globalDictionary);
  }

  @Override
  public AggregatorFactory getCombiningFactory()
  {
    // The combining form reads the series already stored under this metric's name as its
    // timeseriesColumn, with no data or time column.
    return IngestCategoricalTimeSeriesAggregatorFactory.getTimeSeriesAggregationFactory(
        name,
        null,
        null,
        name,
        maxEntries,
        multiMeasureColumn
    );
  }

  @Override
  public AggregatorFactory withName(String newName)
  {
    return IngestCategoricalTimeSeriesAggregatorFactory.getTimeSeriesAggregationFactory(
        newName,
        dataColumn,
        timeColumn,
        timeseriesColumn,
        maxEntries,
        multiMeasureColumn
    );
  }

  @Override
  public Object deserialize(Object object)
  {
    // deserialize and finalizeComputation both pass objects through unchanged, since the
    // intermediate and result types are the same.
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

  @Nullable
  @JsonProperty
  public String getDataColumn()
  {
    return dataColumn;
  }

  @Nullable
  @JsonProperty
  public String getTimeColumn()
  {
    return timeColumn;
  }

  @Nullable
  @JsonProperty
  public String getTimeseriesColumn()
  {
    return timeseriesColumn;
  }

  @JsonProperty
  public int getMaxEntries()
  {
    return maxEntries;
  }

  @Nullable
  @JsonProperty
  public String getMultiMeasureColumn()
  {
    return multiMeasureColumn;
  }

  @Override
  public List<String> requiredFields()
  {
    return timeseriesColumn != null
           ? Collections.singletonList(timeseriesColumn)
           : Arrays.asList(timeColumn, dataColumn);
  }

  @Override
  public ColumnType getIntermediateType()
  {
    return TYPE;
  }

  @Override
  public ColumnType getResultType()
  {
    return TYPE;
  }

  @Override
  public int getMaxIntermediateSize()
  {
    // One count int plus, for each possible point, an 8-byte timestamp and a 4-byte id. With
    // 300000 entries that is 4 + 300000 × 12 = 3600004 bytes per slot.
    return CategoricalTimeSeriesFromByteBufferAdapter.getIntermediateSize(maxEntries);
  }

  @Override
  public byte[] getCacheKey()
  {
    // The metric name is left out, so renamed copies share a key. Every other field goes in, so a
    // change to any of them, multiMeasureColumn included, gives a new key. The leading byte keeps
    // these keys apart from the latest-series factory's keys, which start with 0x63.
    return new CacheKeyBuilder((byte) 0x64)
        .appendString(dataColumn)
        .appendString(timeColumn)
        .appendString(timeseriesColumn)
        .appendInt(maxEntries)
        .appendString(multiMeasureColumn)
        .build();
  }
}
