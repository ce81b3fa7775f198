/*
 * Plans the SQL aggregate INGEST_TIMESERIES into one Druid aggregator factory that builds a simple
 * time series complex object. calciteFunction supplies the Calcite operator with its complex
 * return type and accepted operand shapes. toDruidAggregation reads the call's arguments by count
 * and position. It resolves each column argument to a column name, directly or via a virtual
 * column, and reads an optional literal maxEntries. It hands these and the deduplication mode to
 * the ingest factory, and returns null whenever the call cannot be planned.
 */
package io.imply.druid.timeseries.sql.aggregation;

import com.google.common.collect.ImmutableList;

import io.imply.druid.segment.serde.simpletimeseries.SimpleTimeSeriesContainerComplexMetricSerde;
import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.IngestSimpleTimeSeriesAggregatorFactory;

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

public class IngestSimpleTimeSeriesObjectSqlAggregator implements SqlAggregator
{
  /**
   * Supplied through a method rather than a constant, so the factory receives whatever an
   * overriding subclass returns; here it is always NONE.
   */
  public SimpleTimeSeries.DeduplicationMode getDeduplicationMode()
  {
    return SimpleTimeSeries.DeduplicationMode.NONE;
  }

  public String getName()
  {
    // Used both as the SQL function name and inside each operand signature message.
    return "INGEST_TIMESERIES";
  }

  @Override
  public SqlAggFunction calciteFunction()
  {
    return new IngestSimpleTimeSeriesSqlAggFunction(getName());
  }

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
    // With no arguments there is no input to aggregate, so planning stops with null.
    if (aggregateCall.getArgList().isEmpty()) {
      return null;
    }

    // Either timeseriesColumnName alone or timeColumnName with dataColumnName ends up set; the
    // others are passed to the factory as null.
    String timeColumnName = null;
    String dataColumnName = null;
    // Kept at the factory default unless a maxEntries literal is present.
    Integer maxEntries = IngestSimpleTimeSeriesAggregatorFactory.DEFAULT_MAX_ENTRIES;
    String timeseriesColumnName = null;

    // One argument means an existing series column, three mean time, data and maxEntries, and two
    // depend on whether the second is a numeric literal; other counts return null.
    switch (aggregateCall.getArgList().size()) {
      case 1:
        DruidExpression timeseriesColumn = Aggregations.toDruidExpressionForNumericAggregator(
            plannerContext,
            inputAccessor.getInputRowSignature(),
            inputAccessor.getField(aggregateCall.getArgList().get(0))
        );
        if (timeseriesColumn == null) {
          return null;
        }
        // Requested as the simple time series container complex type, so any virtual column
        // created here carries that type.
        timeseriesColumnName = extractColumnNameFromExpression(timeseriesColumn, virtualColumnRegistry, plannerContext, ColumnType.ofComplex(
            SimpleTimeSeriesContainerComplexMetricSerde.TYPE_NAME));
        break;
      case 2:
        // Example: (series, 50) has a literal second argument and becomes (timeseriesColumn,
        // maxEntries) with maxEntries 50, while (__time, price) becomes (timeColumn, dataColumn).
        if (extractMaxEntriesArg(inputAccessor.getField(aggregateCall.getArgList().get(1))) != null) {
          // we have (timeseriesColumn, maxEntries)
          timeseriesColumn = Aggregations.toDruidExpressionForNumericAggregator(
              plannerContext,
              inputAccessor.getInputRowSignature(),
              inputAccessor.getField(aggregateCall.getArgList().get(0))
          );
          if (timeseriesColumn == null) {
            return null;
          }
          timeseriesColumnName = extractColumnNameFromExpression(
              timeseriesColumn,
              virtualColumnRegistry,
              plannerContext,
              ColumnType.ofComplex(SimpleTimeSeriesContainerComplexMetricSerde.TYPE_NAME)
          );
          // Re-parses the same literal that passed the non-null test just above.
          maxEntries = extractMaxEntriesArg(inputAccessor.getField(aggregateCall.getArgList().get(1)));
          break;
        } else {
          // we have (timeColumn, dataColumn)
          DruidExpression timeColumn = Aggregations.toDruidExpressionForNumericAggregator(
              plannerContext,
              inputAccessor.getInputRowSignature(),
              inputAccessor.getField(aggregateCall.getArgList().get(0))
          );
          if (timeColumn == null) {
            return null;
          }
          // Virtual columns, if needed, are typed LONG for time and DOUBLE for data.
          timeColumnName = extractColumnNameFromExpression(timeColumn, virtualColumnRegistry, plannerContext, ColumnType.LONG);

          DruidExpression dataColumn = Aggregations.toDruidExpressionForNumericAggregator(
              plannerContext,
              inputAccessor.getInputRowSignature(),
              inputAccessor.getField(aggregateCall.getArgList().get(1))
          );
          if (dataColumn == null) {
            return null;
          }
          dataColumnName = extractColumnNameFromExpression(dataColumn, virtualColumnRegistry, plannerContext, ColumnType.DOUBLE);
        }
        break;
      case 3:
        // we have (timeColumn, dataColumn, maxEntries)
        DruidExpression timeColumn = Aggregations.toDruidExpressionForNumericAggregator(
            plannerContext,
            inputAccessor.getInputRowSignature(),
            inputAccessor.getField(aggregateCall.getArgList().get(0))
        );
        if (timeColumn == null) {
          return null;
        }
        timeColumnName = extractColumnNameFromExpression(timeColumn, virtualColumnRegistry, plannerContext, ColumnType.LONG);

        DruidExpression dataColumn = Aggregations.toDruidExpressionForNumericAggregator(
            plannerContext,
            inputAccessor.getInputRowSignature(),
            inputAccessor.getField(aggregateCall.getArgList().get(1))
        );
        if (dataColumn == null) {
          return null;
        }
        dataColumnName = extractColumnNameFromExpression(dataColumn, virtualColumnRegistry, plannerContext, ColumnType.DOUBLE);

        // Here a non-literal third argument does not change the form; it makes planning return
        // null.
        maxEntries = extractMaxEntriesArg(inputAccessor.getField(aggregateCall.getArgList().get(2)));
        if (maxEntries == null) {
          return null;
        }

        break;
      default:
        return null;
    }

    // Output name gets the ":agg" suffix, e.g. "a1" becomes "a1:agg", and the deduplication mode
    // is read from getDeduplicationMode.
    final AggregatorFactory aggregatorFactory = IngestSimpleTimeSeriesAggregatorFactory.getTimeSeriesAggregationFactory(
        StringUtils.format("%s:agg", name),
        dataColumnName,
        timeColumnName,
        timeseriesColumnName,
        maxEntries,
        getDeduplicationMode(),
        null
    );

    // The single factory is the whole aggregation, with no post-aggregator attached.
    return Aggregation.create(ImmutableList.of(aggregatorFactory), null);
  }

  /**
   * Column references pass straight through. Other expressions are registered as a virtual column
   * of the given type, and that column's output name is used instead.
   */
  private String extractColumnNameFromExpression(
      DruidExpression druidExpression,
      VirtualColumnRegistry virtualColumnRegistry,
      PlannerContext plannerContext,
      ColumnType columnType
  )
  {
    if (druidExpression.isDirectColumnAccess()) {
      return druidExpression.getDirectColumn();
    }

    VirtualColumn virtualColumn = virtualColumnRegistry.getOrCreateVirtualColumnForExpression(
        plannerContext,
        druidExpression,
        columnType
    );
    return virtualColumn.getOutputName();
  }

  @Nullable
  private Integer extractMaxEntriesArg(RexNode rexNode)
  {
    try {
      if (!rexNode.isA(SqlKind.LITERAL)) {
        return null;
      }

      return ((Number) RexLiteral.value(rexNode)).intValue();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Custom SqlAggFunction that returns a complex object instead of a number
   */
  private static class IngestSimpleTimeSeriesSqlAggFunction extends SqlAggFunction
  {
    /**
     * The result type is always the nullable simple time series complex type. The operand checker
     * accepts two operands of any type, three ending in a positive integer literal, one operand of
     * any type, or two ending in a positive integer literal. (col, 10) fits both two-operand
     * shapes, so toDruidAggregation tells them apart by the literal test.
     */
    IngestSimpleTimeSeriesSqlAggFunction(String name)
    {
      super(
          name,
          null,
          SqlKind.OTHER_FUNCTION,
          (opBinding) -> RowSignatures.makeComplexType(
              opBinding.getTypeFactory(),
              BaseTimeSeriesAggregatorFactory.TYPE,
              true
          ),
          null,
          OperandTypes.or(
              OperandTypes.sequence(
                  "'" + name + "'(timeColumn, dataColumn)",
                  OperandTypes.ANY,
                  OperandTypes.ANY
              ),
              OperandTypes.sequence(
                  "'" + name + "'(timeColumn, dataColumn, maxEntries)",
                  OperandTypes.ANY,
                  OperandTypes.ANY,
                  CastedLiteralOperandTypeCheckers.POSITIVE_INTEGER_LITERAL
              ),
              OperandTypes.ANY,
              OperandTypes.sequence(
                  "'" + name + "'(timeseriesColumn, maxEntries)",
                  OperandTypes.ANY,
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
