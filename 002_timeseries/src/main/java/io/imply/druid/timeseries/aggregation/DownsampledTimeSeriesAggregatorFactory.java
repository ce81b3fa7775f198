/*
 * Checks and holds the spec for the downsampled aggregator and gives each aggregator the same
 * window, time properties, maxEntries and operator. In raw mode factorize reads the time and data
 * columns. In merge mode, which getCombiningFactory switches to, it reads the series column named
 * after this aggregator's own output. combine builds an aggregator with no selectors and feeds
 * both sides through addTimeSeries, so merging follows the same per-bucket rules as reading a
 * series column.
 */
package io.imply.druid.timeseries.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.timeseries.DownsamplingOperator;
import io.imply.druid.timeseries.TimeProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.IAE;
import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.cache.CacheKeyBuilder;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.ColumnValueSelector;
import org.joda.time.Interval;

/**
 * Downsamples raw (timeColumn, dataColumn) rows into one value per bucket of the time properties,
 * combined with the operator (SUM, MIN, MAX or COUNT), or merges downsampled timeseriesColumn
 * series.
 */
public class DownsampledTimeSeriesAggregatorFactory extends BaseTimeSeriesAggregatorFactory
{
  @Nullable
  private final String timeColumn;
  @Nullable
  private final String dataColumn;
  @Nullable
  private final String timeseriesColumn;
  private final Interval window;
  private final TimeProperties timeProperties;
  private final int maxEntries;
  private final DownsamplingOperator downsamplingOperator;

  @JsonCreator
  public DownsampledTimeSeriesAggregatorFactory(
      @JsonProperty("name") String name,
      @JsonProperty("timeColumn") @Nullable String timeColumn,
      @JsonProperty("dataColumn") @Nullable String dataColumn,
      @JsonProperty("timeseriesColumn") @Nullable String timeseriesColumn,
      @JsonProperty("window") Interval window,
      @JsonProperty("timeProperties") TimeProperties timeProperties,
      @JsonProperty("maxEntries") int maxEntries,
      @JsonProperty("downsamplingOperator") DownsamplingOperator downsamplingOperator
  )
  {
    super(name);
    // Exactly one mode must be set. Example: timeseriesColumn set together with both raw columns
    // gives true == true and throws. Only timeColumn set gives false == false and also throws,
    // because a lone raw column does not count.
    if ((timeseriesColumn != null) == (dataColumn != null && timeColumn != null)) {
      throw new IAE("Must exclusively have a valid, non-null (timeColumn, dataColumn) or timeseriesColumn");
    }
    this.timeColumn = timeColumn;
    this.dataColumn = dataColumn;
    this.timeseriesColumn = timeseriesColumn;
    this.window = window;
    this.timeProperties = timeProperties;
    this.maxEntries = maxEntries;
    this.downsamplingOperator = downsamplingOperator;
  }

  @Override
  public Aggregator factorize(ColumnSelectorFactory metricFactory)
  {
    if (timeseriesColumn != null) {
      // In merge mode the raw selectors are null, and the aggregator reads only the series
      // selector.
      return newAggregator(null, null, metricFactory.makeColumnValueSelector(timeseriesColumn));
    }
    return newAggregator(
        metricFactory.makeColumnValueSelector(timeColumn),
        metricFactory.makeColumnValueSelector(dataColumn),
        null
    );
  }

  private DownsampledTimeSeriesAggregator newAggregator(
      @Nullable ColumnValueSelector<?> timeSelector,
      @Nullable ColumnValueSelector<?> dataSelector,
      @Nullable ColumnValueSelector<?> timeseriesSelector
  )
  {
    return new DownsampledTimeSeriesAggregator(
        timeSelector,
        dataSelector,
        timeseriesSelector,
        window,
        timeProperties,
        maxEntries,
        downsamplingOperator
    );
  }

  @Override
  public Object combine(@Nullable Object lhs, @Nullable Object rhs)
  {
    // This instance has no selectors, so aggregate must not be called on it; only addTimeSeries
    // and get are used. A side that is null, or holds a null series, is skipped.
    final DownsampledTimeSeriesAggregator combined = newAggregator(null, null, null);
    combined.addTimeSeries(lhs);
    combined.addTimeSeries(rhs);
    return combined.get();
  }

  @Override
  public AggregatorFactory getCombiningFactory()
  {
    // The raw columns are null and the series column is this factory's name, so the constructor
    // check passes and the combining step reads the series written under that name.
    return new DownsampledTimeSeriesAggregatorFactory(
        name,
        null,
        null,
        name,
        window,
        timeProperties,
        maxEntries,
        downsamplingOperator
    );
  }

  @Override
  public AggregatorFactory withName(String newName)
  {
    // Keeps every setting, including the mode, and changes only the output name.
    return new DownsampledTimeSeriesAggregatorFactory(
        newName,
        timeColumn,
        dataColumn,
        timeseriesColumn,
        window,
        timeProperties,
        maxEntries,
        downsamplingOperator
    );
  }

  @Override
  public List<String> requiredFields()
  {
    // Names only the columns of the active mode; raw mode lists the time column first, then the
    // data column.
    return timeseriesColumn != null
           ? Collections.singletonList(timeseriesColumn)
           : Arrays.asList(timeColumn, dataColumn);
  }

  @Nullable
  @JsonProperty
  public String getTimeColumn()
  {
    return timeColumn;
  }

  @Nullable
  @JsonProperty
  public String getDataColumn()
  {
    return dataColumn;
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
  public TimeProperties getTimeProperties()
  {
    return timeProperties;
  }

  @JsonProperty
  public int getMaxEntries()
  {
    return maxEntries;
  }

  @JsonProperty
  public DownsamplingOperator getDownsamplingOperator()
  {
    return downsamplingOperator;
  }

  @Override
  public byte[] getCacheKey()
  {
    // The leading byte differs from the ones the ingest and list factories use, so equal settings
    // in different factories still give different keys.
    return new CacheKeyBuilder((byte) 0x61)
        .appendString(timeColumn)
        .appendString(dataColumn)
        .appendString(timeseriesColumn)
        .appendString(window.toString())
        .appendString(timeProperties.getPeriod().toString())
        .appendInt(maxEntries)
        .appendString(downsamplingOperator.name())
        .build();
  }
}
