/*
 * Translates BUILD_TIMESERIES_LIST(timeSeries[, maxListSize]) into a Druid aggregation backed by
 * SimpleTimeSeriesListAggregatorFactory. Calcite's operand checker in the nested class accepts a
 * lone argument of the time series complex type, or that argument followed by a positive integer
 * literal. toDruidAggregation resolves the first argument to a column name, creating a virtual
 * column for computed expressions. It takes the list size from the second argument, or 5000 when
 * there is none, and returns null when the input cannot be translated.
 */
package io.imply.druid.timeseries.sql.aggregation;

import com.google.common.collect.ImmutableList;

import io.imply.druid.timeseries.aggregation.BaseTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.aggregation.SimpleTimeSeriesListAggregatorFactory;
import io.imply.druid.timeseries.sql.TypeUtils;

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
import org.apache.druid.sql.calcite.aggregation.Aggregation;
import org.apache.druid.sql.calcite.aggregation.Aggregations;
import org.apache.druid.sql.calcite.aggregation.SqlAggregator;
import org.apache.druid.sql.calcite.expression.DruidExpression;
import org.apache.druid.sql.calcite.planner.PlannerContext;
import org.apache.druid.sql.calcite.rel.InputAccessor;
import org.apache.druid.sql.calcite.rel.VirtualColumnRegistry;
import org.apache.druid.sql.calcite.table.RowSignatures;

public class SimpleTimeSeriesListObjectSqlAggregator implements SqlAggregator
{
  /**
   * NAME is a compile-time constant, so it is already set when this instance is built, even though
   * it is declared below.
   */
  private static final SqlAggFunction FUNCTION_INSTANCE = new BuildTimeSeriesListAggFunction();
  private static final String NAME = "BUILD_TIMESERIES_LIST";

  @Override
  public SqlAggFunction calciteFunction()
  {
    return FUNCTION_INSTANCE;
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
    // With no arguments there is no source column, so the call is left untranslated.
    if (aggregateCall.getArgList().isEmpty()) {
      return null;
    }

    // Convert timeSeries sourceColumn to expression
    final DruidExpression timeSeriesColumn = Aggregations.toDruidExpressionForNumericAggregator(
        plannerContext,
        inputAccessor.getInputRowSignature(),
        inputAccessor.getField(aggregateCall.getArgList().get(0))
    );
    // Null means the first argument could not be converted into a Druid expression.
    if (timeSeriesColumn == null) {
      return null;
    }

    final String timeSeriesColumnName;
    if (timeSeriesColumn.isDirectColumnAccess()) {
      timeSeriesColumnName = timeSeriesColumn.getDirectColumn();
    } else {
      // A non-direct expression gets a virtual column of the time series type.
      VirtualColumn virtualColumn = virtualColumnRegistry.getOrCreateVirtualColumnForExpression(
          plannerContext,
          timeSeriesColumn,
          BaseTimeSeriesAggregatorFactory.TYPE
      );

      timeSeriesColumnName = virtualColumn.getOutputName();
    }

    // Determine max list size, falling back to the default
    final int maxListSize;
    // A second argument must be a literal, and a non-literal makes the whole call untranslatable
    // instead of falling back to the default. For example, (ts, 100) gives 100 and (ts) alone
    // gives 5000.
    if (aggregateCall.getArgList().size() == 2) {
      RexNode maxListSizeNode = inputAccessor.getField(aggregateCall.getArgList().get(1));
      if (maxListSizeNode.isA(SqlKind.LITERAL)) {
        // Positivity is already enforced by Calcite's operand checker; intValue truncates any
        // value beyond int range.
        maxListSize = ((Number) RexLiteral.value(maxListSizeNode)).intValue();
      } else {
        return null;
      }
    } else {
      // Default cap of 5000 entries, used when only the time series argument is given.
      maxListSize = 5 * 1000;
    }

    AggregatorFactory aggregatorFactory = SimpleTimeSeriesListAggregatorFactory.getTimeSeriesAggregationFactory(
        StringUtils.format("%s:agg", name),
        timeSeriesColumnName,
        maxListSize
    );

    // One factory and no post-aggregator; the output is named after the SQL name plus ":agg".
    return Aggregation.create(ImmutableList.of(aggregatorFactory), null);
  }


  /**
   * Calcite's function.
   */
  private static class BuildTimeSeriesListAggFunction extends SqlAggFunction
  {
    /**
     * Signature text that Calcite shows in validation errors for the two-argument form.
     */
    final private static String SIGNATURE2 = "'BUILD_TIMESERIES_LIST'(timeSeries, maxListSize)";

    /**
     * The result is typed as the nullable complex list type, and the or accepts either the
     * one-argument form or the two-argument form.
     */
    BuildTimeSeriesListAggFunction()
    {
      super(
          NAME,
          null,
          SqlKind.OTHER_FUNCTION,
          opBinding -> RowSignatures.makeComplexType(
              opBinding.getTypeFactory(),
              SimpleTimeSeriesListAggregatorFactory.TYPE,
              true
          ),
          null,
          OperandTypes.or(
              TypeUtils.complexTypeChecker(BaseTimeSeriesAggregatorFactory.TYPE),
              OperandTypes.sequence(SIGNATURE2, TypeUtils.complexTypeChecker(BaseTimeSeriesAggregatorFactory.TYPE),
                                    CastedLiteralOperandTypeCheckers.POSITIVE_INTEGER_LITERAL)
          ),
          SqlFunctionCategory.USER_DEFINED_FUNCTION,
          false,
          false,
          Optionality.IGNORED
      );
    }
  }
}
