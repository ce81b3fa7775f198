/*
 * Shared planning for SQL functions called as f(timeseriesColumn, 'expr') that return a
 * timeseries. During validation, rewriteCall parses the expression string with the injected
 * parser. It collects the bindings that the expression needs beyond the timeseries object's own
 * field names, and appends each one as a column identifier operand. Those row columns then become
 * real inputs, and the variadic operand checker accepts them. At native conversion all operands,
 * appended ones included, go to the native function with the same lowercase name. The parser
 * supplier must be injected through init before any call is rewritten.
 */
package io.imply.druid.timeseries.sql.expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.expression.ExprParser;
import io.imply.druid.timeseries.expression.SimpleTimeSeriesObjectBinding;
import io.imply.druid.timeseries.sql.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.druid.java.util.common.StringUtils;
import org.apache.druid.math.expr.Expr;
import org.apache.druid.segment.column.RowSignature;
import org.apache.druid.sql.calcite.expression.DruidExpression;
import org.apache.druid.sql.calcite.expression.OperatorConversions;
import org.apache.druid.sql.calcite.expression.SqlOperatorConversion;
import org.apache.druid.sql.calcite.planner.PlannerContext;
import org.apache.druid.sql.calcite.table.RowSignatures;

public abstract class AbstractTimeseriesExprEvalOperatorConversion implements SqlOperatorConversion
{
  /**
   * A nullable complex type of the timeseries column type, shared so every subclass function
   * returns the same type.
   */
  public static final SqlReturnTypeInference TIMESERIES_RETURN_TYPE_INFERENCE = opBinding ->
      RowSignatures.makeComplexType(opBinding.getTypeFactory(), BaseTimeSeriesAggregatorFactory.TYPE, true);

  private final String functionName;
  /**
   * Not final and null until the injector calls init; rewriteCall dereferences it, so it must be
   * set before planning starts.
   */
  private Supplier<ExprParser> exprParserSupplier;

  public AbstractTimeseriesExprEvalOperatorConversion(String functionName)
  {
    this.functionName = functionName;
  }

  @Inject
  public void init(Supplier<ExprParser> exprParserSupplier)
  {
    this.exprParserSupplier = exprParserSupplier;
  }

  /**
   * The first two operands are fixed: a timeseries complex column and a string. Any number of
   * extra operands of any type may follow, which leaves room for the identifiers appended by
   * rewriteCall. The signature text is only what error messages show.
   */
  private static SqlOperandTypeChecker buildOperandChecker(String functionName)
  {
    return new MandatoryWithVariadicOperandTypeChecker(
        StringUtils.format("%s(timeseriesColumn, expr)", functionName),
        ImmutableList.of(
            TypeUtils.complexTypeChecker(BaseTimeSeriesAggregatorFactory.TYPE),
            OperandTypes.STRING
        ),
        OperandTypes.ANY
    );
  }

  /**
   * An inner, non-static class, so it can read the enclosing instance's function name and parser
   * supplier.
   */
  class LocalSqlOperator extends SqlFunction
  {
    protected LocalSqlOperator()
    {
      super(
          getFunctionName(),
          null,
          SqlKind.OTHER_FUNCTION,
          TIMESERIES_RETURN_TYPE_INFERENCE,
          InferTypes.RETURN_TYPE,
          buildOperandChecker(getFunctionName()),
          SqlFunctionCategory.USER_DEFINED_FUNCTION
      );
    }

    @Override
    public SqlNode rewriteCall(SqlValidator validator, SqlCall call)
    {
      // The call the user writes must have exactly the column and the expression; the extra
      // operands are added only further down.
      Preconditions.checkArgument(call.getOperandList().size() == 2);

      // scan expr for column names referenced, and add them as additional arguments
      List<SqlNode> operands = new ArrayList<>(call.getOperandList());

      // first arg is the column name referenced, skip it
      // second arg is string literal expr
      SqlLiteral exprLit = (SqlLiteral) operands.get(1);
      Expr mapExpr = exprParserSupplier.get().parse(exprLit.getStringValue());

      // For example, if the expression needs the bindings a and b and only a is a timeseries field
      // name, then only b is returned. The call becomes f(ts, 'expr', b), so column b is read for
      // each row.
      List<String> rowVariables = extractRowVariableNames(mapExpr);
      for (String string : rowVariables) {
        // Uses the literal's position, so errors about an appended column point at the expression
        // string.
        operands.add(new SqlIdentifier(string, exprLit.getParserPosition()));
      }

      // The rebuilt call keeps this operator, so its type checker and its return type still apply
      // to the longer operand list.
      return new SqlBasicCall(this, operands, call.getParserPosition());
    }
  }

  @Override
  public SqlOperator calciteOperator()
  {
    // Returns a fresh operator on each call; each one captures this conversion's name and parser
    // supplier.
    return new LocalSqlOperator();
  }

  public final String getFunctionName()
  {
    return functionName;
  }

  @Nullable
  @Override
  public DruidExpression toDruidExpression(
      PlannerContext plannerContext,
      RowSignature rowSignature,
      RexNode rexNode
  )
  {
    // Passes every converted operand, appended column identifiers included, to the lowercase
    // native function.
    return OperatorConversions.convertDirectCall(plannerContext, rowSignature, rexNode, functionName);
  }

  public static List<String> extractRowVariableNames(Expr mapExpr)
  {
    // Sets.difference is a live view over the required bindings, minus the timeseries object's own
    // field names.
    Set<String> rowVariableSet = Sets.difference(
        mapExpr.analyzeInputs().getRequiredBindings(),
        SimpleTimeSeriesObjectBinding.FIELD_NAMES
    );
    final ImmutableList.Builder<String> builder = ImmutableList.builder();
    // Copies the view into an immutable list; the order follows the view's iteration order.
    return builder.addAll(rowVariableSet).build();
  }
}
