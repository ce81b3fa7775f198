/*
 * Registers map_timeseries through the shared timeseries expression-argument conversion.
 */
package io.imply.druid.timeseries.sql.expression;

public class MapTimeseriesOperatorConversion extends AbstractTimeseriesExprEvalOperatorConversion
{
  public MapTimeseriesOperatorConversion()
  {
    super("map_timeseries");
  }
}
