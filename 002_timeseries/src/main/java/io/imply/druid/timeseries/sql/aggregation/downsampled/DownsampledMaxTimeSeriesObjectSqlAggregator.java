/*
 * Registers the SQL aggregator DOWNSAMPLED_MAX_TIMESERIES with the MAX downsampling operator;
 * every other behaviour comes from the inherited base class.
 */
package io.imply.druid.timeseries.sql.aggregation.downsampled;

import io.imply.druid.timeseries.DownsamplingOperator;
import io.imply.druid.timeseries.sql.aggregation.DownsampledTimeSeriesObjectSqlAggregator;

public class DownsampledMaxTimeSeriesObjectSqlAggregator extends DownsampledTimeSeriesObjectSqlAggregator
{
  @Override
  public String name()
  {
    return "DOWNSAMPLED_MAX_TIMESERIES";
  }

  @Override
  public DownsamplingOperator getDownsamplingOperator()
  {
    // The SQL name and this operator must stay paired.
    return DownsamplingOperator.MAX;
  }
}
