/*
 * Aggregator factory used at ingestion, created from JSON. It requires exactly one input form: raw
 * data given by a time and data column pair, or a prebuilt series column. It fills in a default
 * entry limit when none is given, and makeInstanceForNewIngestion produces a fresh factory with
 * the same settings.
 */
package io.imply.druid.timeseries.aggregation.categorical;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.IAE;
import org.apache.druid.query.aggregation.AggregatorFactory;

public class IngestCategoricalTimeSeriesAggregatorFactory extends CategoricalTimeSeriesAggregatorFactory
{
  /**
   * Used as maxEntries whenever the JSON omits it.
   */
  public static final Integer DEFAULT_MAX_ENTRIES = 300000;

  protected IngestCategoricalTimeSeriesAggregatorFactory(
      String name,
      @Nullable String dataColumn,
      @Nullable String timeColumn,
      @Nullable String timeseriesColumn,
      int maxEntries,
      @Nullable String multiMeasureColumn
  )
  {
    super(name, dataColumn, timeColumn, timeseriesColumn, maxEntries, multiMeasureColumn);
  }

  @JsonCreator
  public static IngestCategoricalTimeSeriesAggregatorFactory getTimeSeriesAggregationFactory(
      @JsonProperty("name") String name,
      @JsonProperty("dataColumn") @Nullable String dataColumn,
      @JsonProperty("timeColumn") @Nullable String timeColumn,
      @JsonProperty("timeseriesColumn") @Nullable String timeseriesColumn,
      @JsonProperty("maxEntries") @Nullable Integer maxEntries,
      @JsonProperty("multiMeasureColumn") @Nullable String multiMeasureColumn)
  {
    // Example: with timeColumn and dataColumn set and timeseriesColumn null, isRawData is true and
    // isPrebuilt is false, so the check passes. Setting all three makes both flags true. Giving
    // only timeColumn makes both false. Both of these throw.
    boolean isPrebuilt = timeseriesColumn != null;
    boolean isRawData = dataColumn != null && timeColumn != null;

    if (isPrebuilt == isRawData) {
      throw new IAE(
          "Must exclusively have a valid, non-null (timeColumn, dataColumn) or timeseriesColumn");
    }

    // multiMeasureColumn is passed through without any check against the other columns.
    return new IngestCategoricalTimeSeriesAggregatorFactory(
        name,
        dataColumn,
        timeColumn,
        timeseriesColumn,
        maxEntries == null ? DEFAULT_MAX_ENTRIES : maxEntries,
        multiMeasureColumn
    );
  }

  /**
   * Builds a new factory from this one's six settings without repeating the JSON validation; these
   * values already passed it when this instance was created.
   */
  public AggregatorFactory makeInstanceForNewIngestion()
  {
    return new IngestCategoricalTimeSeriesAggregatorFactory(
        getName(),
        getDataColumn(),
        getTimeColumn(),
        getTimeseriesColumn(),
        getMaxEntries(),
        getMultiMeasureColumn()
    );
  }

  @Override
  public String toString()
  {
    return super.toString();
  }
}
