/*
 * Turns a SQL call into a DownsampledTimeSeriesAggregatorFactory. calciteFunction declares the
 * operand shapes that Calcite validates. toDruidAggregation reads the validated operands back from
 * the input and builds the factory. Subclasses supply only the function name and the downsampling
 * operator. Parsing of the literal operands is shared with LatestTimeseriesObjectSqlAggregator's
 * static helpers, so both functions accept the same literal forms.
 */
package io.imply.druid.timeseries.sql.aggregation;

import io.imply.druid.timeseries.DownsamplingOperator;
import io.imply.druid.timeseries.TimeProperties;
import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.DownsampledTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.IngestSimpleTimeSeriesAggregatorFactory;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.CastedLiteralOperandTypeCheckers;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.SqlSingleOperandTypeChecker;
import org.apache.calcite.util.Optionality;
import org.apache.druid.java.util.common.StringUtils;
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

/**
 * Planner hook for NAME(timeColumn, dataColumn, window, bucketPeriod[, maxEntries]): the series of
 * the rows inside the window downsampled per bucket with the subclass's operator. A bad literal
 * leaves the call unplanned.
 */
public abstract class DownsampledTimeSeriesObjectSqlAggregator implements SqlAggregator
{
  /**
   * The SQL function name, used both in the Calcite function and in the signature text of
   * validation errors.
   */
  public abstract String name();

  /**
   * The operator handed to the factory to merge the values that fall in the same bucket.
   */
  public abstract DownsamplingOperator getDownsamplingOperator();

  @Override
  public SqlAggFunction calciteFunction()
  {
    // Window and bucket period must be literals and also strings; their content is only parsed
    // later, in toDruidAggregation.
    final SqlSingleOperandTypeChecker literalString = OperandTypes.and(
        CastedLiteralOperandTypeCheckers.LITERAL,
        OperandTypes.STRING
    );
    // The return type is the complex time series type, declared nullable. The empty braces at the
    // end make an anonymous subclass, because SqlAggFunction is abstract.
    return new SqlAggFunction(
        name(),
        null,
        SqlKind.OTHER_FUNCTION,
        opBinding -> RowSignatures.makeComplexType(opBinding.getTypeFactory(), BaseTimeSeriesAggregatorFactory.TYPE, true),
        null,
        OperandTypes.or(
            OperandTypes.sequence(
                "'" + name() + "'(timeColumn, dataColumn, window, bucketPeriod)",
                OperandTypes.ANY,
                OperandTypes.ANY,
                literalString,
                literalString
            ),
            OperandTypes.sequence(
                "'" + name() + "'(timeColumn, dataColumn, window, bucketPeriod, maxEntries)",
                OperandTypes.ANY,
                OperandTypes.ANY,
                literalString,
                literalString,
                CastedLiteralOperandTypeCheckers.POSITIVE_INTEGER_LITERAL
            )
        ),
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
        false,
        false,
        Optionality.IGNORED
    )
    {
    };
  }

  /**
   * Returns null rather than throwing whenever an operand cannot be turned into part of the
   * factory.
   */
  @Nullable
  @Override
  public Aggregation toDruidAggregation(
      PlannerContext plannerContext,
      VirtualColumnRegistry virtualColumnRegistry,
      String name,
      AggregateCall aggregateCall,
      InputAccessor inputAccessor,
      List<Aggregation> existingAggregations,
      boolean finalizeAggregations
  )
  {
    final List<Integer> args = aggregateCall.getArgList();
    // Any count other than 4 or 5 returns null, so the operand indices 0 to 4 read below always
    // exist.
    if (args.size() != 4 && args.size() != 5) {
      return null;
    }
    // Time and data operands are planned as numeric expressions; a null result is checked together
    // with the other operands below.
    final DruidExpression timeColumn = Aggregations.toDruidExpressionForNumericAggregator(
        plannerContext,
        inputAccessor.getInputRowSignature(),
        inputAccessor.getField(args.get(0))
    );
    final DruidExpression dataColumn = Aggregations.toDruidExpressionForNumericAggregator(
        plannerContext,
        inputAccessor.getInputRowSignature(),
        inputAccessor.getField(args.get(1))
    );
    // Window and bucket period are read from the literal operands at positions 2 and 3.
    final Interval window = LatestTimeseriesObjectSqlAggregator.extractWindow(inputAccessor.getField(args.get(2)));
    final TimeProperties bucketPeriod =
        LatestTimeseriesObjectSqlAggregator.extractBucketPeriod(inputAccessor.getField(args.get(3)));
    // With four operands the ingest factory's default maximum is used; with five, the fifth
    // literal decides it.
    final Integer maxEntries = args.size() == 5
        ? LatestTimeseriesObjectSqlAggregator.extractMaxEntriesArg(inputAccessor.getField(args.get(4)))
        : IngestSimpleTimeSeriesAggregatorFactory.DEFAULT_MAX_ENTRIES;
    // One check covers all five values, so any operand that could not be read leaves the call
    // unplanned.
    if (timeColumn == null || dataColumn == null || window == null || bucketPeriod == null || maxEntries == null) {
      return null;
    }

    // The aggregator is named from the output name plus ":agg", so output "x" gives "x:agg".
    // Expressions become column names through the virtual column registry, typed LONG for time and
    // DOUBLE for data. The series-column argument is null, so the factory works from the time and
    // data columns.
    return Aggregation.create(
        new DownsampledTimeSeriesAggregatorFactory(
            StringUtils.format("%s:agg", name),
            LatestTimeseriesObjectSqlAggregator.extractColumnNameFromExpression(
                timeColumn,
                virtualColumnRegistry,
                plannerContext,
                ColumnType.LONG
            ),
            LatestTimeseriesObjectSqlAggregator.extractColumnNameFromExpression(
                dataColumn,
                virtualColumnRegistry,
                plannerContext,
                ColumnType.DOUBLE
            ),
            null,
            window,
            bucketPeriod,
            maxEntries,
            getDownsamplingOperator()
        )
    );
  }
}
