/*
 * Plugs the time-series features into the host through its module hooks. getJacksonModules lets
 * JSON specs pick the five aggregator factories by type id. configure adds the SQL aggregators,
 * SQL function conversions and native expression macros to the host's bindings, and registers the
 * two complex column serdes. The provider method hands out expression parsers built on the macro
 * table. The simple series serde's TYPE_NAME registered here is also the name
 * BaseTimeSeriesAggregatorFactory.TYPE is built from, so the column type and its serde stay
 * linked.
 */
package io.imply.druid.timeseries;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.Provides;

import io.imply.druid.segment.serde.categoricaltimeseries.SerializedCategoricalTimeSeriesComplexMetricSerde;
import io.imply.druid.segment.serde.simpletimeseries.SimpleTimeSeriesContainerComplexMetricSerde;
import io.imply.druid.timeseries.aggregation.DownsampledTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.IngestSimpleTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.SimpleTimeSeriesListAggregatorFactory;
import io.imply.druid.timeseries.aggregation.categorical.IngestCategoricalTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.latest.LatestTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.expression.ExprParser;
import io.imply.druid.timeseries.expression.TimeSeriesExprMacros;
import io.imply.druid.timeseries.sql.aggregation.IngestCategoricalTimeSeriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.IngestSimpleTimeSeriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.LatestTimeseriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.SimpleTimeSeriesListObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.downsampled.DownsampledCountTimeSeriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.downsampled.DownsampledMaxTimeSeriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.downsampled.DownsampledMinTimeSeriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.aggregation.downsampled.DownsampledSumTimeSeriesObjectSqlAggregator;
import io.imply.druid.timeseries.sql.expression.AvgOverTimeseriesOperatorConversion;
import io.imply.druid.timeseries.sql.expression.FilterTimeseriesOperatorConversion;
import io.imply.druid.timeseries.sql.expression.FirstInTimeseriesOperatorConversion;
import io.imply.druid.timeseries.sql.expression.JSONToTimeseriesOperatorConversion;
import io.imply.druid.timeseries.sql.expression.LastInTimeseriesOperatorConversion;
import io.imply.druid.timeseries.sql.expression.LatestTimseriesToTimeseriesOperatorConversion;
import io.imply.druid.timeseries.sql.expression.MapTimeseriesOperatorConversion;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.druid.guice.ExpressionModule;
import org.apache.druid.initialization.DruidModule;
import org.apache.druid.math.expr.ExprMacroTable;
import org.apache.druid.segment.serde.ComplexMetrics;
import org.apache.druid.sql.guice.SqlBindings;

/**
 * Registers the time-series aggregators, column types, SQL functions and native functions with
 * the host.
 */
public class TimeSeriesDruidModule implements DruidModule
{
  /**
   * Jackson resolves the type id of an aggregator spec against the names below, so renaming one
   * stops any existing spec that uses the old name from parsing.
   */
  @Override
  public List<? extends Module> getJacksonModules()
  {
    // A single named module carries all five subtypes; each NamedType pairs a factory class with
    // the id JSON uses to select it.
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

  /**
   * Classes rather than instances are passed to the SqlBindings and ExpressionModule helpers, so
   * the injector builds each one and can supply its dependencies.
   */
  @Override
  public void configure(Binder binder)
  {
    // Eight SQL aggregators: the ingest, categorical ingest, latest and list aggregators, then one
    // for each downsampling operator (sum, min, max, count).
    SqlBindings.addAggregator(binder, IngestSimpleTimeSeriesObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, IngestCategoricalTimeSeriesObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, LatestTimeseriesObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, SimpleTimeSeriesListObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, DownsampledSumTimeSeriesObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, DownsampledMinTimeSeriesObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, DownsampledMaxTimeSeriesObjectSqlAggregator.class);
    SqlBindings.addAggregator(binder, DownsampledCountTimeSeriesObjectSqlAggregator.class);
    // Operator conversions turn a SQL function call into a native expression; the macros bound
    // below are what those native expressions call by name.
    SqlBindings.addOperatorConversion(binder, AvgOverTimeseriesOperatorConversion.class);
    SqlBindings.addOperatorConversion(binder, FirstInTimeseriesOperatorConversion.class);
    SqlBindings.addOperatorConversion(binder, LastInTimeseriesOperatorConversion.class);
    SqlBindings.addOperatorConversion(binder, JSONToTimeseriesOperatorConversion.class);
    SqlBindings.addOperatorConversion(binder, LatestTimseriesToTimeseriesOperatorConversion.class);
    SqlBindings.addOperatorConversion(binder, MapTimeseriesOperatorConversion.class);
    SqlBindings.addOperatorConversion(binder, FilterTimeseriesOperatorConversion.class);
    // Native expression macros; together with the host's own macros they form the ExprMacroTable
    // that getExprParserSupplier reads.
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.AvgOverTimeseriesExprMacro.class);
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.FirstInTimeseriesExprMacro.class);
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.LastInTimeseriesExprMacro.class);
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.JsonToTimeseriesExprMacro.class);
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.LatestTimeseriesToTimeseriesExprMacro.class);
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.MapTimeseriesExprMacro.class);
    ExpressionModule.addExprMacro(binder, TimeSeriesExprMacros.FilterTimeseriesExprMacro.class);
    // ComplexMetrics is a static, process-wide registry, so this call takes effect immediately
    // even though it is not a Guice binding.
    ComplexMetrics.registerSerde(
        SimpleTimeSeriesContainerComplexMetricSerde.TYPE_NAME,
        new SimpleTimeSeriesContainerComplexMetricSerde()
    );
    // The same registration for the categorical series column type, under its own type name.
    ComplexMetrics.registerSerde(
        SerializedCategoricalTimeSeriesComplexMetricSerde.TYPE_NAME,
        new SerializedCategoricalTimeSeriesComplexMetricSerde()
    );
  }

  /**
   * Parsing needs the macro table, which holds the macros that parse; the table is looked up only
   * when an expression is parsed.
   */
  @Provides
  public Supplier<ExprParser> getExprParserSupplier(Provider<ExprMacroTable> macroTable)
  {
    // The lambda calls macroTable.get() each time it runs, so every call to the supplier returns a
    // new ExprParser.
    return () -> new ExprParser(macroTable.get());
  }
}
