/*
 * Each macro checks its argument count and does its one-time work in prepare when the expression
 * is parsed, then runs the prepared function for each row. Series pass in and out as
 * SimpleTimeSeriesContainer values: series reads one and returns null for anything else, and
 * ofSeries wraps a result back under TYPE. The macros fall into three groups: reducers to a
 * DOUBLE, conversions from JSON or from a latest series, and per-point expression macros.
 */
package io.imply.druid.timeseries.expression;

import com.google.inject.Inject;

import io.imply.druid.timeseries.LatestTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;
import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.sql.expression.AbstractTimeseriesExprEvalOperatorConversion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.Intervals;
import org.apache.druid.math.expr.Expr;
import org.apache.druid.math.expr.ExprEval;
import org.apache.druid.math.expr.ExprMacroTable;
import org.apache.druid.math.expr.ExpressionType;
import org.apache.druid.segment.nested.StructuredData;

/**
 * The native functions behind the time-series SQL functions. A null series in gives a null
 * result.
 */
public class TimeSeriesExprMacros
{
  /**
   * The expression type that matches the column type the time-series aggregators produce.
   */
  public static final ExpressionType TYPE = ExpressionType.fromColumnType(BaseTimeSeriesAggregatorFactory.TYPE);

  /**
   * A function whose arguments are checked and read once, when the expression is parsed.
   */
  abstract static class TimeSeriesMacro implements ExprMacroTable.ExprMacro
  {
    private final String name;
    private final int minArgs;
    private final ExpressionType outputType;

    TimeSeriesMacro(String name, int minArgs, ExpressionType outputType)
    {
      this.name = name;
      this.minArgs = minArgs;
      this.outputType = outputType;
    }

    @Override
    public String name()
    {
      return name;
    }

    @Override
    public Expr apply(List<Expr> args)
    {
      // Checked before prepare, so prepare may index the first minArgs arguments without checking
      // bounds.
      validationHelperCheckMinArgumentCount(args, minArgs);
      // prepare runs once per parse, not once per row, so a failed literal check or a bad inner
      // expression fails the whole expression at parse time.
      final Function<Expr.ObjectBinding, ExprEval> function = prepare(args);
      return new ExprMacroTable.BaseScalarMacroFunctionExpr(this, args)
      {
        @Override
        public ExprEval eval(ObjectBinding bindings)
        {
          return function.apply(bindings);
        }

        @Override
        public ExpressionType getOutputType(InputBindingInspector inspector)
        {
          // Fixed by the macro, whatever the input types are.
          return outputType;
        }
      };
    }

    abstract Function<Expr.ObjectBinding, ExprEval> prepare(List<Expr> args);
  }

  @Nullable
  static SimpleTimeSeries series(ExprEval eval)
  {
    // Any other value, a null or a LatestTimeSeries included, is treated as no series.
    return eval.value() instanceof SimpleTimeSeriesContainer
           ? ((SimpleTimeSeriesContainer) eval.value()).getSimpleTimeSeries()
           : null;
  }

  static ExprEval ofSeries(@Nullable SimpleTimeSeries series)
  {
    // A null series becomes a TYPE value that holds null.
    return ExprEval.ofComplex(TYPE, series == null ? null : SimpleTimeSeriesContainer.createFromInstance(series));
  }

  /**
   * A DOUBLE computed from a series that holds points; null for a null or empty series.
   */
  abstract static class SeriesToDoubleMacro extends TimeSeriesMacro
  {
    SeriesToDoubleMacro(String name)
    {
      super(name, 1, ExpressionType.DOUBLE);
    }

    @Override
    Function<Expr.ObjectBinding, ExprEval> prepare(List<Expr> args)
    {
      return bindings -> {
        final SimpleTimeSeries series = series(args.get(0).eval(bindings));
        // The empty check keeps compute from seeing zero points, where average or index 0 would
        // fail.
        return ExprEval.ofDouble(series == null || series.size() == 0 ? null : compute(series));
      };
    }

    abstract double compute(SimpleTimeSeries series);
  }

  public static class AvgOverTimeseriesExprMacro extends SeriesToDoubleMacro
  {
    public AvgOverTimeseriesExprMacro()
    {
      super("avg_over_timeseries");
    }

    @Override
    double compute(SimpleTimeSeries series)
    {
      // A plain mean of the values that ignores timestamps: values 1, 2 and 6 give 3.
      return series.getDataPoints().doubleStream().average().getAsDouble();
    }
  }

  public static class FirstInTimeseriesExprMacro extends SeriesToDoubleMacro
  {
    public FirstInTimeseriesExprMacro()
    {
      super("first_in_timeseries");
    }

    @Override
    double compute(SimpleTimeSeries series)
    {
      return series.getDataPoints().getDouble(0);
    }
  }

  public static class LastInTimeseriesExprMacro extends SeriesToDoubleMacro
  {
    public LastInTimeseriesExprMacro()
    {
      super("last_in_timeseries");
    }

    @Override
    double compute(SimpleTimeSeries series)
    {
      // Index size - 1 is the last stored point; size is at least 1 here.
      return series.getDataPoints().getDouble(series.size() - 1);
    }
  }

  /**
   * json_to_timeseries(json, timestampsKey, dataPointsKey): the series of the two arrays of
   * numbers under the keys, ordered by timestamp.
   */
  public static class JsonToTimeseriesExprMacro extends TimeSeriesMacro
  {
    public JsonToTimeseriesExprMacro()
    {
      super("json_to_timeseries", 3, TYPE);
    }

    @Override
    Function<Expr.ObjectBinding, ExprEval> prepare(List<Expr> args)
    {
      // Both keys must be literals and are read once here; the JSON itself may vary from row to
      // row.
      validationHelperCheckArgIsLiteral(args.get(1), "timestampsKey");
      validationHelperCheckArgIsLiteral(args.get(2), "dataPointsKey");
      final Object timestampsKey = args.get(1).getLiteralValue();
      final Object dataPointsKey = args.get(2).getLiteralValue();
      return bindings -> {
        // Unwraps nested-column values so that a stored JSON object reaches the checks as a plain
        // Map.
        final Object json = StructuredData.unwrap(args.get(0).eval(bindings).value());
        // Input that is not a map, or that lacks either key as a list, gives a null series rather
        // than an error.
        if (!(json instanceof Map)
            || !(((Map<?, ?>) json).get(timestampsKey) instanceof List)
            || !(((Map<?, ?>) json).get(dataPointsKey) instanceof List)) {
          return ofSeries(null);
        }
        final List<?> timestamps = (List<?>) ((Map<?, ?>) json).get(timestampsKey);
        final List<?> dataPoints = (List<?>) ((Map<?, ?>) json).get(dataPointsKey);
        // Capacity equals the number of timestamps, the window is unbounded, and no deduplication
        // is done.
        final SimpleTimeSeries series =
            new SimpleTimeSeries(Intervals.ETERNITY, timestamps.size(), SimpleTimeSeries.DeduplicationMode.NONE);
        for (int i = 0; i < timestamps.size(); i++) {
          // The timestamp list sets the count: a shorter data list, or a null or non-numeric item,
          // throws, and any extra data items are ignored.
          series.addDataPoint(((Number) timestamps.get(i)).longValue(), ((Number) dataPoints.get(i)).doubleValue());
        }
        return ofSeries(series.computeSimple());
      };
    }
  }

  public static class LatestTimeseriesToTimeseriesExprMacro extends TimeSeriesMacro
  {
    public LatestTimeseriesToTimeseriesExprMacro()
    {
      super("latest_timeseries_to_timeseries", 1, TYPE);
    }

    @Override
    Function<Expr.ObjectBinding, ExprEval> prepare(List<Expr> args)
    {
      return bindings -> {
        final Object value = args.get(0).eval(bindings).value();
        // Any other value, null included, gives a null series.
        if (!(value instanceof LatestTimeSeries)) {
          return ofSeries(null);
        }
        final LatestTimeSeries latest = (LatestTimeSeries) value;
        // Keeps the latest series' window and capacity and copies its points in stored order,
        // without the computeSimple step that json_to_timeseries applies.
        final SimpleTimeSeries series =
            new SimpleTimeSeries(latest.getWindow(), latest.getMaxEntries(), SimpleTimeSeries.DeduplicationMode.NONE);
        for (int i = 0; i < latest.size(); i++) {
          series.addDataPoint(latest.getTimestamps().getLong(i), latest.getDataPoints().getDouble(i));
        }
        return ofSeries(series);
      };
    }
  }

  /**
   * NAME(series, 'expr', rowColumn...): evaluates the expression once per data point, with the
   * point's fields and the row columns it names, which follow as extra arguments in the order
   * extractRowVariableNames gives.
   */
  abstract static class ExprEvalMacro extends TimeSeriesMacro
  {
    private final Supplier<ExprParser> exprParserSupplier;

    ExprEvalMacro(String name, Supplier<ExprParser> exprParserSupplier)
    {
      super(name, 2, TYPE);
      this.exprParserSupplier = exprParserSupplier;
    }

    @Override
    Function<Expr.ObjectBinding, ExprEval> prepare(List<Expr> args)
    {
      validationHelperCheckArgIsLiteral(args.get(1), "expr");
      // The inner expression is parsed once here; a literal that is not a string fails the cast.
      final Expr expr = exprParserSupplier.get().parse((String) args.get(1).getLiteralValue());
      final List<String> rowVariables = AbstractTimeseriesExprEvalOperatorConversion.extractRowVariableNames(expr);
      // The count must be exact: if extractRowVariableNames yields one name, such as factor, the
      // call takes three arguments: the series, the expression and factor.
      validationHelperCheckArgumentCount(args, 2 + rowVariables.size());
      return bindings -> {
        final SimpleTimeSeries series = series(args.get(0).eval(bindings));
        if (series == null) {
          // A null or non-series first argument gives a null series before any row column is read.
          return ofSeries(null);
        }
        // Row arguments are evaluated once per row and shared by every point.
        final Map<String, Object> rowValues = new HashMap<>();
        for (int i = 0; i < rowVariables.size(); i++) {
          rowValues.put(rowVariables.get(i), args.get(2 + i).eval(bindings).value());
        }
        // One binding serves the whole loop; at overwrites its point fields on each pass.
        final SimpleTimeSeriesObjectBinding point = new SimpleTimeSeriesObjectBinding(rowValues);
        // The result keeps the input's window and capacity, without deduplication.
        final SimpleTimeSeries result =
            new SimpleTimeSeries(series.getWindow(), series.getMaxEntries(), SimpleTimeSeries.DeduplicationMode.NONE);
        for (int i = 0; i < series.size(); i++) {
          final long timestamp = series.getTimestamps().getLong(i);
          final double value = series.getDataPoints().getDouble(i);
          // Points go through in stored order, each with its own timestamp and value, and apply
          // decides what reaches the result.
          apply(result, timestamp, value, expr.eval(point.at(timestamp, value)));
        }
        return ofSeries(result);
      };
    }

    abstract void apply(SimpleTimeSeries result, long timestamp, double value, ExprEval evaluated);
  }

  /**
   * Replaces each value with the expression's; a point whose expression is null is dropped.
   */
  public static class MapTimeseriesExprMacro extends ExprEvalMacro
  {
    @Inject
    public MapTimeseriesExprMacro(Supplier<ExprParser> exprParserSupplier)
    {
      super("map_timeseries", exprParserSupplier);
    }

    @Override
    void apply(SimpleTimeSeries result, long timestamp, double value, ExprEval evaluated)
    {
      // With the expression value * 2, a point (1000, 5) becomes (1000, 10).
      if (!evaluated.isNumericNull()) {
        result.addDataPoint(timestamp, evaluated.asDouble());
      }
    }
  }

  /**
   * Keeps the points for which the expression is true.
   */
  public static class FilterTimeseriesExprMacro extends ExprEvalMacro
  {
    @Inject
    public FilterTimeseriesExprMacro(Supplier<ExprParser> exprParserSupplier)
    {
      super("filter_timeseries", exprParserSupplier);
    }

    @Override
    void apply(SimpleTimeSeries result, long timestamp, double value, ExprEval evaluated)
    {
      // The kept point carries its original value unchanged; the expression's result only decides
      // whether the point is kept.
      if (evaluated.asBoolean()) {
        result.addDataPoint(timestamp, value);
      }
    }
  }
}
