/*
 * Every parse resolves function names through the one macro table given at construction.
 */
package io.imply.druid.timeseries.expression;

import org.apache.druid.math.expr.Expr;
import org.apache.druid.math.expr.ExprMacroTable;
import org.apache.druid.math.expr.Parser;

/**
 * Parses native expressions with the host's functions.
 */
public class ExprParser
{
  private final ExprMacroTable macroTable;

  public ExprParser(ExprMacroTable macroTable)
  {
    this.macroTable = macroTable;
  }

  public Expr parse(String expression)
  {
    return Parser.parse(expression, macroTable);
  }
}
