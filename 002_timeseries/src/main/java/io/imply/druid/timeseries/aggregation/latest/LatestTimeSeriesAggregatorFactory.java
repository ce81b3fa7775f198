/*
 * Describes one latest-series metric. It checks its columns at creation, then makes on-heap
 * aggregators that each own a fresh LatestTimeSeries, and buffer aggregators that share one
 * adapter built from the window, capacity and time properties. The raw or merge mode, chosen by
 * whether timeseriesColumn is set, decides which selectors the aggregators receive. combine, the
 * combining factory and the cache key all reuse the same window, capacity and period.
 */
package io.imply.druid.timeseries.aggregation.latest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.timeseries.LatestTimeSeries;
import io.imply.druid.timeseries.LatestTimeSeriesFromByteBufferAdapter;
import io.imply.druid.timeseries.TimeProperties;
import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.IngestSimpleTimeSeriesAggregatorFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.IAE;
import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.aggregation.BufferAggregator;
import org.apache.druid.query.cache.CacheKeyBuilder;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.column.ColumnType;
import org.joda.time.Interval;

/**
 * Keeps, per bucket of the time properties, the value of the highest version among raw
 * (timeColumn, dataColumn, versionColumn) rows inside the window, or merges the latest series of a
 * timeseriesColumn.
 */
public class LatestTimeSeriesAggregatorFactory extends BaseTimeSeriesAggregatorFactory
{
  public static final ColumnType TYPE = ColumnType.ofComplex("latestTimeSeries");

  @Nullable
  private final String dataColumn;
  @Nullable
  private final String timeColumn;
  @Nullable
  private final String versionColumn;
  @Nullable
  private final String timeseriesColumn;
  private final Interval window;
  private final int maxEntries;
  private final TimeProperties timeProperties;

  /**
   * Private so that outside code goes through the JSON creator, which checks the columns;
   * getCombiningFactory and withName call this constructor directly and so skip that check.
   */
  private LatestTimeSeriesAggregatorFactory(
      String name,
      @Nullable String dataColumn,
      @Nullable String timeColumn,
      @Nullable String versionColumn,
      @Nullable String timeseriesColumn,
      Interval window,
      int maxEntries,
      TimeProperties timeProperties
  )
  {
    super(name);
    this.dataColumn = dataColumn;
    this.timeColumn = timeColumn;
    this.versionColumn = versionColumn;
    this.timeseriesColumn = timeseriesColumn;
    this.window = window;
    this.maxEntries = maxEntries;
    this.timeProperties = timeProperties;
  }

  @JsonCreator
  public static LatestTimeSeriesAggregatorFactory getLatestTimeSeriesAggregationFactory(
      @JsonProperty("name") String name,
      @JsonProperty("dataColumn") @Nullable String dataColumn,
      @JsonProperty("timeColumn") @Nullable String timeColumn,
      @JsonProperty("versionColumn") @Nullable String versionColumn,
      @JsonProperty("timeseriesColumn") @Nullable String timeseriesColumn,
      @JsonProperty("window") Interval window,
      @JsonProperty("maxEntries") @Nullable Integer maxEntries,
      @JsonProperty("timeProperties") TimeProperties timeProperties
  )
  {
    // Exactly one mode must hold. A timeseriesColumn together with all three raw columns throws,
    // and so does no timeseriesColumn with any raw column missing, such as time and data given
    // without a version. A timeseriesColumn with only some raw columns set passes, and the series
    // column is then the one used.
    if ((timeseriesColumn != null) == (dataColumn != null && timeColumn != null && versionColumn != null)) {
      throw new IAE(
          "Must exclusively have a valid, non-null (timeColumn, dataColumn, versionColumn) or timeseriesColumn");
    }
    return new LatestTimeSeriesAggregatorFactory(
        name,
        dataColumn,
        timeColumn,
        versionColumn,
        timeseriesColumn,
        window,
        maxEntries == null ? IngestSimpleTimeSeriesAggregatorFactory.DEFAULT_MAX_ENTRIES : maxEntries,
        timeProperties
    );
  }

  @Override
  public Aggregator factorize(ColumnSelectorFactory metricFactory)
  {
    // Each on-heap aggregator gets its own series, so nothing is shared between them.
    final LatestTimeSeries timeSeries = new LatestTimeSeries(window, maxEntries, timeProperties);
    if (timeseriesColumn != null) {
      return new LatestTimeSeriesAggregator(null, null, null, metricFactory.makeColumnValueSelector(timeseriesColumn), timeSeries);
    }
    return new LatestTimeSeriesAggregator(
        metricFactory.makeColumnValueSelector(timeColumn),
        metricFactory.makeColumnValueSelector(dataColumn),
        metricFactory.makeColumnValueSelector(versionColumn),
        null,
        timeSeries
    );
  }

  @Override
  public BufferAggregator factorizeBuffered(ColumnSelectorFactory metricFactory)
  {
    // One adapter serves every slot of the returned aggregator; the points themselves sit in the
    // buffer at each slot's position.
    final LatestTimeSeriesFromByteBufferAdapter adapter =
        new LatestTimeSeriesFromByteBufferAdapter(window, maxEntries, timeProperties);
    if (timeseriesColumn != null) {
      return new LatestTimeSeriesBufferAggregator(null, null, null, metricFactory.makeColumnValueSelector(timeseriesColumn), adapter);
    }
    return new LatestTimeSeriesBufferAggregator(
        metricFactory.makeColumnValueSelector(timeColumn),
        metricFactory.makeColumnValueSelector(dataColumn),
        metricFactory.makeColumnValueSelector(versionColumn),
        null,
        adapter
    );
  }

  @Override
  public Object combine(@Nullable Object lhs, @Nullable Object rhs)
  {
    // Null sides are skipped, so two nulls give an empty series, not null. Otherwise lhs is added
    // before rhs into a new series built with this factory's window, capacity and time properties.
    final LatestTimeSeries combined = new LatestTimeSeries(window, maxEntries, timeProperties);
    for (Object timeSeries : Arrays.asList(lhs, rhs)) {
      if (timeSeries != null) {
        combined.addTimeSeries((LatestTimeSeries) timeSeries);
      }
    }
    return combined;
  }

  @Override
  public AggregatorFactory getCombiningFactory()
  {
    // Reads the series stored under this metric's name and has no raw columns, so its aggregators
    // take the merge path in factorize.
    return new LatestTimeSeriesAggregatorFactory(name, null, null, null, name, window, maxEntries, timeProperties);
  }

  @Override
  public AggregatorFactory withName(String newName)
  {
    return new LatestTimeSeriesAggregatorFactory(
        newName,
        dataColumn,
        timeColumn,
        versionColumn,
        timeseriesColumn,
        window,
        maxEntries,
        timeProperties
    );
  }

  @Override
  public List<String> requiredFields()
  {
    return timeseriesColumn != null
           ? Collections.singletonList(timeseriesColumn)
           : Arrays.asList(timeColumn, dataColumn, versionColumn);
  }

  @Override
  public ColumnType getIntermediateType()
  {
    return TYPE;
  }

  /**
   * The adapter's layout: the entry count, then maxEntries timestamps, data points and versions.
   */
  @Override
  public int getMaxIntermediateSize()
  {
    // Must agree with the adapter's layout: DATA_OFFSET covers the count, then each possible point
    // takes 8 + 8 + 8 = 24 bytes. With 1000 entries the slot is DATA_OFFSET + 24000 bytes.
    return LatestTimeSeriesFromByteBufferAdapter.DATA_OFFSET + maxEntries * (Long.BYTES + Double.BYTES + Long.BYTES);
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
  public String getVersionColumn()
  {
    return versionColumn;
  }

  @Nullable
  @JsonProperty
  public String getTimeseriesColumn()
  {
    return timeseriesColumn;
  }

  @JsonProperty
  public Interval getWindow()
  {
    return window;
  }

  @JsonProperty
  public int getMaxEntries()
  {
    return maxEntries;
  }

  @JsonProperty
  public TimeProperties getTimeProperties()
  {
    return timeProperties;
  }

  @Override
  public byte[] getCacheKey()
  {
    // Of the time properties only the period enters the key, and the window enters as its string
    // form. The name is left out, so renamed copies share a key.
    return new CacheKeyBuilder((byte) 0x63)
        .appendString(dataColumn)
        .appendString(timeColumn)
        .appendString(versionColumn)
        .appendString(timeseriesColumn)
        .appendString(window.toString())
        .appendInt(maxEntries)
        .appendString(timeProperties.getPeriod().toString())
        .build();
  }
}
