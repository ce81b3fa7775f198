/*
 * Assigns int ids to strings for a categorical time series, with id 0 reserved for null and new
 * strings numbered 1, 2, 3 in first-seen order. A hash map gives string-to-id and a growable array
 * gives id-to-string; the synchronized getOrComputeId is the only method that adds to either.
 * getSerializedBytes writes the strings in id order and fromBytes replays them through
 * getOrComputeId, which rebuilds the same ids. Once sortedIterator is called, further writes
 * throw.
 */
package io.imply.druid.timeseries;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import io.imply.druid.timeseries.categorical.CategoricalDictionary;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.druid.error.DruidException;
import org.apache.druid.java.util.common.StringUtils;

public class OnheapCategoricalDictionary implements CategoricalDictionary
{
  private final Object2IntOpenHashMap<String> dictionary;
  /**
   * Indexed by id, with slot 0 left null. It is volatile so the unlocked lookupId sees a new array
   * only after the new value is stored in it.
   */
  private volatile String[] reverseArray;
  private final int maxEntries;
  private boolean isClosedForWrites;

  public OnheapCategoricalDictionary(int maxEntries)
  {
    this.maxEntries = maxEntries;
    this.dictionary = new Object2IntOpenHashMap<>(maxEntries);
    this.reverseArray = new String[8];
    this.reverseArray[0] = null;
    this.isClosedForWrites = false;
  }

  @Override
  public synchronized int getOrComputeId(String value)
  {
    if (isClosedForWrites) {
      throw DruidException.defensive("The dictionary is closed for writes");
    }
    if (value == null) {
      return 0;
    }
    // 0 doubles as the not-found result because no string is ever stored under id 0.
    int dictId = dictionary.getOrDefault(value, 0);

    if (dictId == 0) {
      // The whole method holds the lock, so two threads adding the same value get one id and a
      // lookup never reads the map while another thread rehashes it.
      String[] localRefForReverseArray = reverseArray;
      // The next id is the count of stored strings plus one, and the array grows when that id
      // would be one past its end. Example: with 7 strings and length 8, id 8 triggers growth to 8
      // + max(1, 4) = 12.
      dictId = dictionary.size() + 1;
      if (dictId == localRefForReverseArray.length) {
        int newCapacity = newArrayLength(
            localRefForReverseArray.length,
            1,
            localRefForReverseArray.length >> 1
        );
        String[] newReverseArray = new String[newCapacity];

        //noinspection SuspiciousSystemArraycopy
        System.arraycopy(
            localRefForReverseArray,
            0,
            newReverseArray,
            0,
            localRefForReverseArray.length
        );
        localRefForReverseArray = newReverseArray;
      }
      localRefForReverseArray[dictId] = value;
      reverseArray = localRefForReverseArray;

      // The check runs before the put, so the map holds at most maxEntries strings and the next
      // new string throws.
      if (dictionary.size() == maxEntries) {
        throw DruidException.forPersona(DruidException.Persona.USER)
                            .ofCategory(DruidException.Category.UNCATEGORIZED)
                            .build(
                                "Max dictionary limit [%d] reached for string timeseries",
                                maxEntries
                            );
      }
      dictionary.put(value, dictId);
    }
    return dictId;

  }

  private static int newArrayLength(int oldLength, int minGrowth, int prefGrowth)
  {
    return oldLength + Math.max(minGrowth, prefGrowth);
  }

  @Override
  public String lookupId(int id)
  {
    return reverseArray[id];
  }

  @Override
  public byte[] getSerializedBytes()
  {
    // Writes a little-endian int count, then for each id from 1 upward a little-endian int byte
    // length followed by the UTF-8 bytes. Example: "a" and "bc" give 4 + (4 + 1) + (4 + 2) = 15
    // bytes.
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    final ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
    try {
      byteArrayOutputStream.write(byteBuffer.putInt(dictionary.size()).array());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    // id 0 is reserved for null values, so serialization starts at id 1
    for (int i = 1; i < size(); i++) {
      byte[] valueBytes = lookupId(i).getBytes(StandardCharsets.UTF_8);
      try {
        byteBuffer.clear();
        byteArrayOutputStream.write(byteBuffer.putInt(valueBytes.length).array());
        byteArrayOutputStream.write(valueBytes);
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Sets the caller's buffer to little-endian and caps its limit at length bytes past the
   * position, so reading stays within this dictionary. The old limit is restored afterwards, while
   * the position is left after the last string.
   */
  public static OnheapCategoricalDictionary fromBytes(ByteBuffer byteBuffer, int length, int maxEntries)
  {
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    final int oldLimit = byteBuffer.limit();
    final int newLimit = byteBuffer.position() + length;
    byteBuffer = byteBuffer.limit(newLimit);
    final int dictSize = byteBuffer.getInt();
    final OnheapCategoricalDictionary onheapStringDictionary = new OnheapCategoricalDictionary(maxEntries);
    for (int i = 0; i < dictSize; i++) {
      int valueSize = byteBuffer.getInt();
      byte[] valueBytes = new byte[valueSize];
      byteBuffer.get(valueBytes);
      String value = StringUtils.fromUtf8(valueBytes);
      onheapStringDictionary.getOrComputeId(value);
    }

    byteBuffer.limit(oldLimit);
    return onheapStringDictionary;
  }

  @Override
  public int getMaxEntries()
  {
    return maxEntries;
  }

  /**
   * Counts the reserved null id, so it is one more than the number of strings and is the exclusive
   * upper bound of valid ids.
   */
  public int size()
  {
    return dictionary.size() + 1;
  }

  public PeekingIterator<Map.Entry<String, Integer>> sortedIterator()
  {
    this.isClosedForWrites = true;

    Map<String, Integer> dictionaryCopy = new HashMap<>(dictionary);
    return Iterators.peekingIterator(
        dictionaryCopy.entrySet()
                 .stream()
                 .sorted(Map.Entry.comparingByKey())
                 .iterator()
    );
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    OnheapCategoricalDictionary that = (OnheapCategoricalDictionary) object;
    // Only the first size() slots of reverseArray are compared, so spare array capacity does not
    // affect equality; hashCode hashes the same prefix.
    return maxEntries == that.maxEntries
           && Objects.equals(dictionary, that.dictionary)
           && Arrays.equals(this.reverseArray, 0, this.size(), that.reverseArray, 0, this.size());
  }

  @Override
  public int hashCode()
  {
    int result = Objects.hash(dictionary, maxEntries);
    result = 31 * result + Arrays.hashCode(Arrays.copyOf(reverseArray, size()));
    return result;
  }
}
