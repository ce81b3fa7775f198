package io.imply.druid.timeseries.categorical;

/**
 * Gives each string a dense int id; id 0 stands for null.
 */
public interface CategoricalDictionary
{
  /**
   * Returns the existing id for a known string and adds an unknown one.
   */
  int getOrComputeId(String value);

  String lookupId(int id);

  byte[] getSerializedBytes();

  int getMaxEntries();
}
