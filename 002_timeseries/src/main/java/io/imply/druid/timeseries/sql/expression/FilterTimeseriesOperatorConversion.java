/*
 * Registers filter_timeseries through the shared timeseries expression-argument conversion.
 */
package io.imply.druid.timeseries.sql.expression;

public class FilterTimeseriesOperatorConversion extends AbstractTimeseriesExprEvalOperatorConversion
{
  public FilterTimeseriesOperatorConversion()
  {
    super("filter_timeseries");
  }
}
