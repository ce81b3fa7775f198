/*
 * Exposes LATEST_TIMESERIES_TO_TIMESERIES in SQL, which turns a column of the latest-timeseries
 * complex type into the regular timeseries complex type. Validation accepts only the
 * latest-timeseries type, and the declared result is the nullable base timeseries type. So the
 * output can feed the other timeseries functions, whose checkers require that base type. Planning
 * is a direct call to the same-named lowercase native function.
 */
package io.imply.druid.timeseries.sql.expression;

import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.latest.LatestTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.sql.TypeUtils;

import javax.annotation.Nullable;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.druid.java.util.common.StringUtils;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.sql.calcite.expression.DruidExpression;
import org.apache.druid.sql.calcite.expression.OperatorConversions;
import org.apache.druid.sql.calcite.expression.SqlOperatorConversion;
import org.apache.druid.sql.calcite.planner.PlannerContext;
import org.apache.druid.sql.calcite.table.RowSignatures;

public class LatestTimseriesToTimeseriesOperatorConversion implements SqlOperatorConversion
{
  private static final String NAME = "latest_timeseries_to_timeseries";

  @Override
  public SqlOperator calciteOperator()
  {
    // The input type checked here and the output type declared below are different complex types;
    // keep them distinct when editing.
    return OperatorConversions.operatorBuilder(StringUtils.toUpperCase(NAME))
                              .operandTypeChecker(TypeUtils.complexTypeChecker(LatestTimeSeriesAggregatorFactory.TYPE))
                              .returnTypeInference(opBinding ->
                                                       RowSignatures.makeComplexType(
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
      PlannerContext plannerContext, RowSignature rowSignature, RexNode rexNode
  )
  {
    // Converted operands are passed unchanged to the native function, which performs the
    // conversion.
    return OperatorConversions.convertDirectCall(plannerContext, rowSignature, rexNode, NAME);
  }
}
