/*
 * Each aggregator gathers the series of its rows into its own list and returns that list as its
 * value; combine joins two such lists. addTo accepts a single container (from a row) or a list
 * (from an earlier aggregation) and enforces the size limit on both paths.
 */
package io.imply.druid.timeseries.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.druid.error.DruidException;
import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.cache.CacheKeyBuilder;
import org.apache.druid.segment.BaseObjectColumnValueSelector;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.column.ColumnType;

/**
 * Collects the series of a time-series column into a list of at most maxListSize series. Null
 * series are left out.
 */
public class SimpleTimeSeriesListAggregatorFactory extends BaseTimeSeriesAggregatorFactory
{
  /**
   * Returned by getIntermediateType, and the base getResultType returns that, so results use this
   * list type too.
   */
  public static final ColumnType TYPE = ColumnType.ofComplex("simpleTimeSeriesList");

  private final String timeseriesColumn;
  private final int maxListSize;

  /**
   * The arguments are not checked; with a maxListSize of zero the first non-null series throws.
   */
  private SimpleTimeSeriesListAggregatorFactory(String name, String timeseriesColumn, int maxListSize)
  {
    super(name);
    this.timeseriesColumn = timeseriesColumn;
    this.maxListSize = maxListSize;
  }

  @JsonCreator
  public static SimpleTimeSeriesListAggregatorFactory getTimeSeriesAggregationFactory(
      @JsonProperty("name") String name,
      @JsonProperty("timeseriesColumn") String timeseriesColumn,
      @JsonProperty("maxListSize") int maxListSize
  )
  {
    return new SimpleTimeSeriesListAggregatorFactory(name, timeseriesColumn, maxListSize);
  }

  /**
   * Adds a series container, or the series of a list, to the list.
   */
  private void addTo(List<SimpleTimeSeries> list, @Nullable Object value)
  {
    // Lists come from get or combine; each element is wrapped in a container so it passes the same
    // null and limit checks as a row value.
    if (value instanceof List) {
      for (Object timeSeries : (List<?>) value) {
        addTo(list, SimpleTimeSeriesContainer.createFromInstance((SimpleTimeSeries) timeSeries));
      }
    } else if (value != null && !((SimpleTimeSeriesContainer) value).isNull()) {
      // The check runs before adding, so the list never exceeds maxListSize. Example: with
      // maxListSize 2 the third non-null series throws, also in combine when the two sides
      // together exceed the limit.
      if (list.size() == maxListSize) {
        throw DruidException.forPersona(DruidException.Persona.USER)
                            .ofCategory(DruidException.Category.UNCATEGORIZED)
                            .build("The list of time series exceeds maxListSize[%d].", maxListSize);
      }
      list.add(((SimpleTimeSeriesContainer) value).getSimpleTimeSeries());
    }
  }

  @Override
  public Aggregator factorize(ColumnSelectorFactory metricFactory)
  {
    final BaseObjectColumnValueSelector<?> selector = metricFactory.makeColumnValueSelector(timeseriesColumn);
    // One list for each aggregator, captured by the anonymous class below; get returns this same
    // list object every time.
    final List<SimpleTimeSeries> list = new ArrayList<>();
    return new Aggregator()
    {
      @Override
      public void aggregate()
      {
        addTo(list, selector.getObject());
      }

      @Override
      public Object get()
      {
        return list;
      }

      @Override
      public float getFloat()
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public long getLong()
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public void close()
      {
      }
    };
  }

  @Override
  public Object combine(@Nullable Object lhs, @Nullable Object rhs)
  {
    final List<SimpleTimeSeries> combined = new ArrayList<>();
    for (Object list : Arrays.asList(lhs, rhs)) {
      // Both sides go through addTo, so a null side is skipped and the limit applies to the
      // combined total.
      addTo(combined, list);
    }
    return combined;
  }

  @Override
  public AggregatorFactory getCombiningFactory()
  {
    // Reads the lists written under this aggregator's name, with the same limit.
    return new SimpleTimeSeriesListAggregatorFactory(name, name, maxListSize);
  }

  @Override
  public AggregatorFactory withName(String newName)
  {
    return new SimpleTimeSeriesListAggregatorFactory(newName, timeseriesColumn, maxListSize);
  }

  @Override
  public List<String> requiredFields()
  {
    return Collections.singletonList(timeseriesColumn);
  }

  @Override
  public ColumnType getIntermediateType()
  {
    return TYPE;
  }

  @JsonProperty
  public String getTimeseriesColumn()
  {
    return timeseriesColumn;
  }

  @JsonProperty
  public int getMaxListSize()
  {
    return maxListSize;
  }

  @Override
  public byte[] getCacheKey()
  {
    return new CacheKeyBuilder((byte) 0x62).appendString(timeseriesColumn).appendInt(maxListSize).build();
  }
}
