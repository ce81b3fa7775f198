/*
 * One binding serves every point of a series: at overwrites the point fields, and any other name
 * is read from the row values map fixed at construction.
 */
package io.imply.druid.timeseries.expression;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.druid.math.expr.Expr;
import org.apache.druid.math.expr.ExprEval;
import org.apache.druid.math.expr.ExpressionType;

/**
 * The bindings of an expression evaluated on one data point: the point's timestamp and value, and
 * the values of the row columns the expression names.
 */
public class SimpleTimeSeriesObjectBinding implements Expr.ObjectBinding
{
  public static final String TIMESTAMP = "timestamp";
  public static final String VALUE = "value";
  public static final Set<String> FIELD_NAMES = ImmutableSet.of(TIMESTAMP, VALUE);

  private final Map<String, Object> rowValues;
  private long timestamp;
  private double value;

  public SimpleTimeSeriesObjectBinding(Map<String, Object> rowValues)
  {
    this.rowValues = rowValues;
  }

  public SimpleTimeSeriesObjectBinding at(long timestamp, double value)
  {
    this.timestamp = timestamp;
    this.value = value;
    return this;
  }

  @Nullable
  @Override
  public Object get(String name)
  {
    switch (name) {
      case TIMESTAMP:
        // timestamp and value shadow any row column of the same name, because they are matched
        // first.
        return timestamp;
      case VALUE:
        return value;
      default:
        // A name missing from the map reads as null.
        return rowValues.get(name);
    }
  }

  @Nullable
  @Override
  public ExpressionType getType(String name)
  {
    switch (name) {
      case TIMESTAMP:
        return ExpressionType.LONG;
      case VALUE:
        return ExpressionType.DOUBLE;
      default:
        // A row column's type is inferred from its current value on every call, so it follows
        // whatever value the map holds.
        return ExprEval.bestEffortOf(rowValues.get(name)).type();
    }
  }
}
