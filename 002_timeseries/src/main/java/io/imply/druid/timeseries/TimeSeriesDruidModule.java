package io.imply.druid.timeseries;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.Binder;

import io.imply.druid.segment.serde.categoricaltimeseries.SerializedCategoricalTimeSeriesComplexMetricSerde;
import io.imply.druid.segment.serde.simpletimeseries.SimpleTimeSeriesContainerComplexMetricSerde;
import io.imply.druid.timeseries.aggregation.DownsampledTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.IngestSimpleTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.SimpleTimeSeriesListAggregatorFactory;
import io.imply.druid.timeseries.aggregation.categorical.IngestCategoricalTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.latest.LatestTimeSeriesAggregatorFactory;

import java.util.Collections;
import java.util.List;

import org.apache.druid.initialization.DruidModule;
import org.apache.druid.segment.serde.ComplexMetrics;

/**
 * Registers the time-series aggregators and column types with the host.
 */
public class TimeSeriesDruidModule implements DruidModule
{
  @Override
  public List<? extends Module> getJacksonModules()
  {
    return Collections.singletonList(
        new SimpleModule("TimeSeriesModule").registerSubtypes(
            new NamedType(IngestSimpleTimeSeriesAggregatorFactory.class, "ingestTimeSeries"),
            new NamedType(LatestTimeSeriesAggregatorFactory.class, "latestTimeSeries"),
            new NamedType(SimpleTimeSeriesListAggregatorFactory.class, "timeSeriesList"),
            new NamedType(DownsampledTimeSeriesAggregatorFactory.class, "downsampledTimeSeries"),
            new NamedType(IngestCategoricalTimeSeriesAggregatorFactory.class, "ingestCategoricalTimeSeries")
        )
    );
  }

  @Override
  public void configure(Binder binder)
  {
    ComplexMetrics.registerSerde(
        SimpleTimeSeriesContainerComplexMetricSerde.TYPE_NAME,
        new SimpleTimeSeriesContainerComplexMetricSerde()
    );
    ComplexMetrics.registerSerde(
        SerializedCategoricalTimeSeriesComplexMetricSerde.TYPE_NAME,
        new SerializedCategoricalTimeSeriesComplexMetricSerde()
    );
  }
}
