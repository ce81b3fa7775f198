/*
 * Plans the SQL aggregate INGEST_CATEGORICAL_TIMESERIES into one Druid aggregator factory that
 * builds a categorical time series complex object. calciteFunction supplies the Calcite operator,
 * which fixes the complex return type and the operand shapes the validator accepts.
 * toDruidAggregation then reads the call's arguments by count and position. It turns each column
 * argument into a column name, either directly or through a virtual column, reads an optional
 * literal maxEntries, and passes these to the ingest factory. A null result tells the planner that
 * this call cannot be turned into a Druid aggregation.
 */
package io.imply.druid.timeseries.sql.aggregation;

import com.google.common.collect.ImmutableList;

import io.imply.druid.segment.serde.categoricaltimeseries.SerializedCategoricalTimeSeriesComplexMetricSerde;
import io.imply.druid.timeseries.aggregation.categorical.CategoricalTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.categorical.IngestCategoricalTimeSeriesAggregatorFactory;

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

public class IngestCategoricalTimeSeriesObjectSqlAggregator implements SqlAggregator
{
  /**
   * The same string is the SQL function name and appears in every operand signature message of the
   * operator.
   */
  public String getName()
  {
    return "INGEST_CATEGORICAL_TIMESERIES";
  }

  @Override
  public SqlAggFunction calciteFunction()
  {
    // A new operator instance is built on each call, named from getName.
    return new IngestCategoricalTimeSeriesSqlAggFunction(getName());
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
    // A call with no arguments has no input to aggregate, so planning stops with null.
    if (aggregateCall.getArgList().isEmpty()) {
      return null;
    }

    // Exactly one input form gets set: either timeseriesColumnName alone, or timeColumnName
    // together with dataColumnName; the unused names reach the factory as null.
    String timeseriesColumnName = null;
    String timeColumnName = null;
    String dataColumnName = null;
    // Starts at the factory default and is replaced only when a maxEntries literal is supplied.
    Integer maxEntries = CategoricalTimeSeriesAggregatorFactory.DEFAULT_MAX_ENTRIES;

    // The argument count picks the form: 1 is an existing series column, 3 is time, data and
    // maxEntries, and 2 is resolved by whether the second argument is a numeric literal; any other
    // count returns null.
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
        // The series input is requested as the categorical complex type, so a virtual column built
        // for a non-column expression gets that type.
        timeseriesColumnName = extractColumnNameFromExpression(
            timeseriesColumn,
            virtualColumnRegistry,
            plannerContext,
            ColumnType.ofComplex(SerializedCategoricalTimeSeriesComplexMetricSerde.TYPE_NAME)
        );
        break;
      case 2:
        // Example: (ts, 100) has a numeric literal second, so it is read as (timeseriesColumn,
        // maxEntries); (__time, v) has a column reference second, so it falls to the else branch
        // as (timeColumn, dataColumn).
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
              ColumnType.ofComplex(SerializedCategoricalTimeSeriesComplexMetricSerde.TYPE_NAME)
          );
          // The literal is parsed again here and yields the same non-null value tested above.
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
          // Time is resolved as LONG and data as DOUBLE when a virtual column has to be created
          // for them.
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

        // Unlike the two-argument case, a third argument that is not a numeric literal does not
        // switch forms; it aborts planning.
        maxEntries = extractMaxEntriesArg(inputAccessor.getField(aggregateCall.getArgList().get(2)));
        if (maxEntries == null) {
          return null;
        }

        break;
      default:
        return null;
    }

    // The aggregator is named from the SQL output name plus ":agg", so name "a0" gives "a0:agg".
    final AggregatorFactory aggregatorFactory = IngestCategoricalTimeSeriesAggregatorFactory.getTimeSeriesAggregationFactory(
        StringUtils.format("%s:agg", name),
        dataColumnName,
        timeColumnName,
        timeseriesColumnName,
        maxEntries,
        null
    );

    // Only this one factory is returned, with no post-aggregator.
    return Aggregation.create(ImmutableList.of(aggregatorFactory), null);
  }

  /**
   * A plain column reference is used as-is. Any other expression goes through the registry as a
   * virtual column of the requested type, and its output name is returned.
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

  /**
   * Returns the int value of a numeric literal, or null when the node is not a literal or its
   * value is not a Number. For example, 10.7 yields 10 through intValue, while a string or NULL
   * literal fails inside the try and yields null.
   */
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
  private static class IngestCategoricalTimeSeriesSqlAggFunction extends SqlAggFunction
  {
    /**
     * The return type is always the nullable categorical complex type, whatever the operands. The
     * accepted shapes are three operands ending in a positive integer literal, two operands of any
     * type, two ending in a positive integer literal, and one operand of any type. A call like
     * (col, 10) matches both two-operand shapes, which is why toDruidAggregation separates them
     * again by the literal test.
     */
    IngestCategoricalTimeSeriesSqlAggFunction(String name)
    {
      super(
          name,
          null,
          SqlKind.OTHER_FUNCTION,
          (opBinding) -> RowSignatures.makeComplexType(
              opBinding.getTypeFactory(),
              CategoricalTimeSeriesAggregatorFactory.TYPE,
              true
          ),
          null,
          OperandTypes.or(
              OperandTypes.sequence(
                  "'" + name + "'(timeColumn, dataColumn, maxEntries)",
                  OperandTypes.ANY,
                  OperandTypes.ANY,
                  CastedLiteralOperandTypeCheckers.POSITIVE_INTEGER_LITERAL
              ),
              OperandTypes.sequence(
                  "'" + name + "'(timeColumn, dataColumn)",
                  OperandTypes.ANY,
                  OperandTypes.ANY
              ),
              OperandTypes.sequence(
                  "'" + name + "'(timeseriesColumn, maxEntries)",
                  OperandTypes.ANY,
                  CastedLiteralOperandTypeCheckers.POSITIVE_INTEGER_LITERAL
              ),
              OperandTypes.ANY
          ),
          SqlFunctionCategory.USER_DEFINED_FUNCTION,
          false,
          false,
          Optionality.IGNORED
      );
    }
  }
}
