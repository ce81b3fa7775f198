/*
 * Exposes LAST_IN_TIMESERIES in SQL. It accepts a timeseries-typed complex operand, declares a
 * DOUBLE result and plans each call as a direct call to the native function last_in_timeseries.
 * The operand is checked against the timeseries complex type; a column of another type fails
 * validation before conversion.
 */
package io.imply.druid.timeseries.sql.expression;

import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.sql.TypeUtils;

import javax.annotation.Nullable;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.druid.java.util.common.StringUtils;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.sql.calcite.expression.DruidExpression;
import org.apache.druid.sql.calcite.expression.OperatorConversions;
import org.apache.druid.sql.calcite.expression.SqlOperatorConversion;
import org.apache.druid.sql.calcite.planner.PlannerContext;

public class LastInTimeseriesOperatorConversion implements SqlOperatorConversion
{
  private static final String NAME = "last_in_timeseries";

  @Override
  public SqlOperator calciteOperator()
  {
    // The SQL name is the uppercased native name, so the two stay in step through NAME.
    return OperatorConversions.operatorBuilder(StringUtils.toUpperCase(NAME))
                              .operandTypeChecker(TypeUtils.complexTypeChecker(BaseTimeSeriesAggregatorFactory.TYPE))
                              .returnTypeInference(ReturnTypes.explicit(SqlTypeName.DOUBLE))
                              .build();

  }

  @Nullable
  @Override
  public DruidExpression toDruidExpression(
      PlannerContext plannerContext, RowSignature rowSignature, RexNode rexNode
  )
  {
    // Converted operands are passed unchanged; the native side picks the value.
    return OperatorConversions.convertDirectCall(plannerContext, rowSignature, rexNode, NAME);
  }
}
