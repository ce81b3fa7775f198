/*
 * Translates the six-argument SQL call LATEST_TIMESERIES(timeColumn, dataColumn, versionColumn,
 * window, bucketPeriod, maxEntries) into a Druid aggregation backed by
 * LatestTimeSeriesAggregatorFactory. Calcite checks the operand shapes through the nested function
 * class before planning reaches toDruidAggregation. That method then resolves the three column
 * arguments to physical or virtual column names and parses the last three literal arguments with
 * the static helpers. A wrong argument count, an unconvertible column or an unparsable literal
 * makes it return null, so the planner leaves the call untranslated.
 */
package io.imply.druid.timeseries.sql.aggregation;

import io.imply.druid.timeseries.TimeProperties;
import io.imply.druid.timeseries.aggregation.latest.LatestTimeSeriesAggregatorFactory;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.CastedLiteralOperandTypeCheckers;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.util.Optionality;
import org.apache.druid.java.util.common.Intervals;
import org.apache.druid.java.util.common.StringUtils;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.segment.VirtualColumn;
import org.apache.druid.segment.column.ColumnType;
import org.apache.druid.sql.calcite.aggregation.Aggregation;
import org.apache.druid.sql.calcite.aggregation.Aggregations;
import org.apache.druid.sql.calcite.aggregation.SqlAggregator;
import org.apache.druid.sql.calcite.expression.DruidExpression;
import org.apache.druid.sql.calcite.planner.PlannerContext;
import org.apache.druid.sql.calcite.rel.InputAccessor;
import org.apache.druid.sql.calcite.rel.VirtualColumnRegistry;
import org.apache.druid.sql.calcite.table.RowSignatures;
import org.joda.time.Interval;
import org.joda.time.Period;

public class LatestTimeseriesObjectSqlAggregator implements SqlAggregator
{
  /**
   * Public SQL name of the function, also passed to Calcite as the operator name.
   */
  public static final String LATEST_TIMESERIES = "LATEST_TIMESERIES";
  /**
   * Single operator instance returned by every calciteFunction call.
   */
  private static final SqlAggFunction FUNCTION = new LatestTimeSeriesSqlAggFunction();

  @Override
  public SqlAggFunction calciteFunction()
  {
    return FUNCTION;
  }

  @Nullable
  @Override
  public Aggregation toDruidAggregation(
      final PlannerContext plannerContext,
      final VirtualColumnRegistry virtualColumnRegistry,
      final String name,
      final AggregateCall aggregateCall,
      final InputAccessor inputAccessor,
      final List<Aggregation> existingAggregations,
      final boolean finalizeAggregations
  )
  {
    // Exactly six arguments are required; any other count yields null instead of an aggregation.
    if (aggregateCall.getArgList().size() != 6) {
      return null;
    }

    // Convert time column
    // Event timeColumn
    final DruidExpression timeColumn = Aggregations.toDruidExpressionForNumericAggregator(
        plannerContext,
        inputAccessor.getInputRowSignature(),
        inputAccessor.getField(aggregateCall.getArgList().get(0))
    );
    // Null means the time argument could not be turned into a numeric Druid expression.
    if (timeColumn == null) {
      return null;
    }
    // Timestamps are typed LONG if a virtual column has to be created for a computed expression.
    final String timeColumnName = extractColumnNameFromExpression(
        timeColumn,
        virtualColumnRegistry,
        plannerContext,
        ColumnType.LONG
    );

    // Event dataColumn
    final DruidExpression dataColumn = Aggregations.toDruidExpressionForNumericAggregator(
        plannerContext,
        inputAccessor.getInputRowSignature(),
        inputAccessor.getField(aggregateCall.getArgList().get(1))
    );
    if (dataColumn == null) {
      return null;
    }
    // Data values are typed DOUBLE for any virtual column made from a computed expression.
    final String dataColumnName = extractColumnNameFromExpression(
        dataColumn,
        virtualColumnRegistry,
        plannerContext,
        ColumnType.DOUBLE
    );

    // Event versionColumn
    final DruidExpression versionColumn = Aggregations.toDruidExpressionForNumericAggregator(
        plannerContext,
        inputAccessor.getInputRowSignature(),
        inputAccessor.getField(aggregateCall.getArgList().get(2))
    );

    if (versionColumn == null) {
      return null;
    }
    // Versions are typed LONG, like timestamps.
    final String versionColumnName = extractColumnNameFromExpression(
        versionColumn,
        virtualColumnRegistry,
        plannerContext,
        ColumnType.LONG
    );

    // Parse out the window for aggregation
    Interval window = extractWindow(inputAccessor.getField(aggregateCall.getArgList().get(3)));

    // the bucket period
    final TimeProperties bucketPeriod = extractBucketPeriod(inputAccessor.getField(aggregateCall.getArgList().get(4)));

    // finally, parse out max entries
    Integer maxEntries = extractMaxEntriesArg(inputAccessor.getField(aggregateCall.getArgList().get(5)));

    // Each literal helper returns null instead of throwing on bad input, so this single check
    // covers all three. For example, a window string that Intervals.of cannot parse makes
    // extractWindow return null, and the whole call is then left untranslated.
    if (window == null || bucketPeriod == null || maxEntries == null) {
      return null;
    }
    // Build aggregator factory
    final AggregatorFactory aggregatorFactory = LatestTimeSeriesAggregatorFactory.getLatestTimeSeriesAggregationFactory(
        StringUtils.format("%s:agg", name),
        dataColumnName,
        timeColumnName,
        versionColumnName,
        null,
        window,
        maxEntries,
        bucketPeriod
    );

    // Wraps the single factory with no post-aggregator; its output name is the SQL name plus
    // ":agg", so "ts" becomes "ts:agg".
    return Aggregation.create(aggregatorFactory);
  }

  /**
   * A plain column reference returns its own name. Any other expression is registered with the
   * virtual column registry under the given type, and the name of the resulting virtual column is
   * returned.
   */
  static String extractColumnNameFromExpression(
      DruidExpression expression,
      final VirtualColumnRegistry virtualColumnRegistry,
      final PlannerContext plannerContext,
      final ColumnType columnType
  )
  {
    final String columnName;
    if (expression.isDirectColumnAccess()) {
      columnName = expression.getDirectColumn();
    } else {
      VirtualColumn virtualColumn = virtualColumnRegistry.getOrCreateVirtualColumnForExpression(
          plannerContext,
          expression,
          columnType
      );
      columnName = virtualColumn.getOutputName();
    }
    return columnName;
  }

  /**
   * Reads a string literal as an interval through Intervals.of. A non-literal node, or any failure
   * while reading or parsing the string, gives null.
   */
  @Nullable
  static Interval extractWindow(RexNode timeWindow)
  {
    try {
      if (timeWindow.isA(SqlKind.LITERAL)) {
        // interval string for the aggregation window
        return Intervals.of(RexLiteral.stringValue(timeWindow));
      } else {
        return null;
      }
    }
    catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Reads a numeric literal and converts it with Number.intValue, so values beyond int range are
   * truncated, not rejected. Non-literals and non-numeric values, which fail the cast, give null.
   */
  @Nullable
  static Integer extractMaxEntriesArg(RexNode maxEntriesArg)
  {
    try {
      if (maxEntriesArg.isA(SqlKind.LITERAL)) {
        // maximum number of entries
        return ((Number) RexLiteral.value(maxEntriesArg)).intValue();
      } else {
        return null;
      }
    }
    catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Parses an ISO-8601 period string such as "PT1H" into TimeProperties that carry only the
   * period. A null or non-literal node, or an unparsable string, gives null. This is the only
   * helper that checks its node for null.
   */
  @Nullable
  static TimeProperties extractBucketPeriod(RexNode bucketPeriodArg)
  {
    try {
      if (bucketPeriodArg != null && bucketPeriodArg.isA(SqlKind.LITERAL)) {
        // expect an ISO-8601 period string
        final Period bucketPeriod = Period.parse(RexLiteral.stringValue(bucketPeriodArg));
        return new TimeProperties(bucketPeriod, null, null);
      } else {
        return null;
      }
    }
    catch (Exception ignored) {
      return null;
    }
  }


  /**
   * Calcite's function.
   */
  private static class LatestTimeSeriesSqlAggFunction extends SqlAggFunction
  {
    /**
     * Declares the return type as the nullable complex latest-time-series type. The three column
     * operands accept any type; window and bucketPeriod must be string literals, and maxEntries
     * must be a positive integer literal. The or holds a single branch, so only this six-operand
     * sequence passes validation.
     */
    LatestTimeSeriesSqlAggFunction()
    {
      super(
          LATEST_TIMESERIES,
          null,
          SqlKind.OTHER_FUNCTION,

          // Construct the abstract return type
          opBinding -> RowSignatures.makeComplexType(
              opBinding.getTypeFactory(),
              LatestTimeSeriesAggregatorFactory.TYPE,
              true
          ),
          null,

          // Get arguments types of the eval Method
          OperandTypes.or(
              OperandTypes.sequence(
                  "'LATEST_TIMESERIES'(timeColumn, dataColumn, versionColumn, window, bucketPeriod, maxEntries)",
                  OperandTypes.ANY,
                  OperandTypes.ANY,
                  OperandTypes.ANY,
                  OperandTypes.and(
                      CastedLiteralOperandTypeCheckers.LITERAL,
                      OperandTypes.STRING
                  ),
                  OperandTypes.and(
                      CastedLiteralOperandTypeCheckers.LITERAL,
                      OperandTypes.STRING
                  ),
                  CastedLiteralOperandTypeCheckers.POSITIVE_INTEGER_LITERAL
              )
          ),
          SqlFunctionCategory.USER_DEFINED_FUNCTION,
          false,
          false,
          Optionality.IGNORED
      );
    }
  }
}
