/*
 * Checks the spec in the JSON factory method, fills in defaults, and gives each aggregator its own
 * empty SimpleTimeSeries built from window, maxEntries and deduplicationMode. factorize picks raw
 * or merge mode from the columns that are set. combine folds both sides into a new series.
 * getCombiningFactory switches to merge mode over this factory's own output column.
 */
package io.imply.druid.timeseries.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.IAE;
import org.apache.druid.java.util.common.Intervals;
import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.cache.CacheKeyBuilder;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.joda.time.Interval;

/**
 * Builds a simple time series from raw (timeColumn, dataColumn) rows, or merges the series of a
 * prebuilt timeseriesColumn, but not both.
 */
public class IngestSimpleTimeSeriesAggregatorFactory extends BaseTimeSeriesAggregatorFactory
{
  /**
   * Used when maxEntries is omitted.
   */
  public static final Integer DEFAULT_MAX_ENTRIES = 300000;

  @Nullable
  private final String dataColumn;
  @Nullable
  private final String timeColumn;
  @Nullable
  private final String timeseriesColumn;
  private final int maxEntries;
  private final SimpleTimeSeries.DeduplicationMode deduplicationMode;
  private final Interval window;

  /**
   * Does not check its arguments. Its only callers are getTimeSeriesAggregationFactory,
   * getCombiningFactory and withName, and each passes a valid column combination.
   */
  private IngestSimpleTimeSeriesAggregatorFactory(
      String name,
      @Nullable String dataColumn,
      @Nullable String timeColumn,
      @Nullable String timeseriesColumn,
      int maxEntries,
      SimpleTimeSeries.DeduplicationMode deduplicationMode,
      Interval window
  )
  {
    super(name);
    this.dataColumn = dataColumn;
    this.timeColumn = timeColumn;
    this.timeseriesColumn = timeseriesColumn;
    this.maxEntries = maxEntries;
    this.deduplicationMode = deduplicationMode;
    this.window = window;
  }

  @JsonCreator
  public static IngestSimpleTimeSeriesAggregatorFactory getTimeSeriesAggregationFactory(
      @JsonProperty("name") String name,
      @JsonProperty("dataColumn") @Nullable String dataColumn,
      @JsonProperty("timeColumn") @Nullable String timeColumn,
      @JsonProperty("timeseriesColumn") @Nullable String timeseriesColumn,
      @JsonProperty("maxEntries") @Nullable Integer maxEntries,
      @JsonProperty("deduplicationMode") @Nullable SimpleTimeSeries.DeduplicationMode deduplicationMode,
      @JsonProperty("window") @Nullable Interval window
  )
  {
    // The same exclusive rule as the downsampled factory: either the series column alone, or both
    // the time and data columns with no series column.
    if ((timeseriesColumn != null) == (dataColumn != null && timeColumn != null)) {
      throw new IAE("Must exclusively have a valid, non-null (timeColumn, dataColumn) or timeseriesColumn");
    }
    // Omitted settings fall back to DEFAULT_MAX_ENTRIES, no deduplication, and an unbounded
    // window.
    return new IngestSimpleTimeSeriesAggregatorFactory(
        name,
        dataColumn,
        timeColumn,
        timeseriesColumn,
        maxEntries == null ? DEFAULT_MAX_ENTRIES : maxEntries,
        deduplicationMode == null ? SimpleTimeSeries.DeduplicationMode.NONE : deduplicationMode,
        window == null ? Intervals.ETERNITY : window
    );
  }

  private SimpleTimeSeries newTimeSeries()
  {
    // Called once for each aggregator and once for each combine, so no two of them share a series.
    return new SimpleTimeSeries(window, maxEntries, deduplicationMode);
  }

  @Override
  public Aggregator factorize(ColumnSelectorFactory metricFactory)
  {
    if (timeseriesColumn != null) {
      // Merge mode: the series stored in each row is added to this aggregator's series.
      return new SimpleTimeSeriesAggregator(
          null,
          null,
          metricFactory.makeColumnValueSelector(timeseriesColumn),
          newTimeSeries()
      );
    }
    return new SimpleTimeSeriesAggregator(
        metricFactory.makeColumnValueSelector(timeColumn),
        metricFactory.makeColumnValueSelector(dataColumn),
        null,
        newTimeSeries()
    );
  }

  @Override
  public Object combine(@Nullable Object lhs, @Nullable Object rhs)
  {
    final SimpleTimeSeries combined = newTimeSeries();
    // Null inputs and containers holding null are skipped, so combining with an empty side keeps
    // only the other side's points.
    for (Object container : Arrays.asList(lhs, rhs)) {
      if (container != null && !((SimpleTimeSeriesContainer) container).isNull()) {
        combined.addTimeSeries(((SimpleTimeSeriesContainer) container).getSimpleTimeSeries());
      }
    }
    // If neither side added anything, the result is a container of null, the same as
    // SimpleTimeSeriesAggregator.get gives for an empty series.
    return SimpleTimeSeriesContainer.createFromInstance(combined.size() == 0 ? null : combined.computeSimple());
  }

  @Override
  public AggregatorFactory getCombiningFactory()
  {
    // Reads the values this aggregator wrote under its own name as a series column, with the same
    // entry limit, deduplication and window.
    return new IngestSimpleTimeSeriesAggregatorFactory(name, null, null, name, maxEntries, deduplicationMode, window);
  }

  @Override
  public AggregatorFactory withName(String newName)
  {
    return new IngestSimpleTimeSeriesAggregatorFactory(
        newName,
        dataColumn,
        timeColumn,
        timeseriesColumn,
        maxEntries,
        deduplicationMode,
        window
    );
  }

  @Override
  public List<String> requiredFields()
  {
    return timeseriesColumn != null
           ? Collections.singletonList(timeseriesColumn)
           : Arrays.asList(timeColumn, dataColumn);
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

  @JsonProperty
  public SimpleTimeSeries.DeduplicationMode getDeduplicationMode()
  {
    return deduplicationMode;
  }

  @JsonProperty
  public Interval getWindow()
  {
    return window;
  }

  @Override
  public byte[] getCacheKey()
  {
    return new CacheKeyBuilder((byte) 0x60)
        .appendString(dataColumn)
        .appendString(timeColumn)
        .appendString(timeseriesColumn)
        .appendInt(maxEntries)
        .appendString(window.toString())
        .build();
  }
}
