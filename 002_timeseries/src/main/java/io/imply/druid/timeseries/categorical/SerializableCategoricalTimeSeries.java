package io.imply.druid.timeseries.categorical;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A categorical series with the dictionary its ids belong to. Its JSON holds the timestamps and
 * the string of each point.
 */
public class SerializableCategoricalTimeSeries
{
  private final CategoricalTimeSeries timeSeries;
  private final CategoricalDictionary dictionary;

  public SerializableCategoricalTimeSeries(CategoricalTimeSeries timeSeries, CategoricalDictionary dictionary)
  {
    this.timeSeries = timeSeries;
    this.dictionary = dictionary;
  }

  public CategoricalDictionary getDictionary()
  {
    return dictionary;
  }

  public CategoricalTimeSeries getTimeSeries()
  {
    return timeSeries;
  }

  @JsonProperty
  public List<Long> getTimestamps()
  {
    // Exposes the series' own list, not a copy.
    return timeSeries.getTimestamps();
  }

  @JsonProperty
  public List<String> getDataPoints()
  {
    final List<String> values = new ArrayList<>(timeSeries.size());
    for (int i = 0; i < timeSeries.size(); i++) {
      // Ids are resolved through this object's dictionary, so the strings are right only if the
      // series' ids came from it.
      values.add(dictionary.lookupId(timeSeries.getDictIds().getInt(i)));
    }
    return values;
  }
}
