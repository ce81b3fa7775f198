/*
 * Exposes JSON_TO_TIMESERIES in SQL. It returns the nullable timeseries complex type and plans
 * each call as a direct call to the native json_to_timeseries with the converted operands. The
 * operand check is an OR of two forms. The first is a single operand of any type. The second is a
 * nested-data column followed by two literals, which the signature text names as the timestamps
 * key and the data points key. The native name appears as a raw string in three places, with no
 * constant, so a rename must change all of them.
 */
package io.imply.druid.timeseries.sql.expression;

import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.sql.TypeUtils;

import javax.annotation.Nullable;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.CastedLiteralOperandTypeCheckers;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.druid.java.util.common.StringUtils;
import org.apache.druid.segment.column.ColumnType;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.sql.calcite.expression.DruidExpression;
import org.apache.druid.sql.calcite.expression.OperatorConversions;
import org.apache.druid.sql.calcite.expression.SqlOperatorConversion;
import org.apache.druid.sql.calcite.planner.PlannerContext;
import org.apache.druid.sql.calcite.table.RowSignatures;

public class JSONToTimeseriesOperatorConversion implements SqlOperatorConversion
{

  @Override
  public SqlOperator calciteOperator()
  {
    return OperatorConversions.operatorBuilder(StringUtils.toUpperCase("json_to_timeseries"))
                              .operandTypeChecker(
                                  OperandTypes.or(
                                      OperandTypes.ANY,
                                      OperandTypes.sequence(
                                          StringUtils.format("%s(columnName, timestampsKey, dataPointsKey)",
                                                             "json_to_timeseries"
                                          ),
                                          TypeUtils.complexTypeChecker(ColumnType.NESTED_DATA),
                                          CastedLiteralOperandTypeCheckers.LITERAL,
                                          CastedLiteralOperandTypeCheckers.LITERAL
                                      )
                                  )
                              )
                              .returnTypeInference(
                                  opBinding -> RowSignatures.makeComplexType(
                                      opBinding.getTypeFactory(),
                                      BaseTimeSeriesAggregatorFactory.TYPE,
                                      true
                                  )
                              )
                              .build();

  }

  @Nullable
  @Override
  public DruidExpression toDruidExpression(
      PlannerContext plannerContext,
      RowSignature rowSignature,
      RexNode rexNode
  )
  {
    // The lowercase native name here must match the uppercased SQL name above.
    return OperatorConversions.convertDirectCall(plannerContext, rowSignature, rexNode, "json_to_timeseries");
  }
}
