/*
 * Serializes categorical time series for segment columns. toBytes first rebuilds the series
 * against a fresh OnheapCategoricalDictionary sized by maxEntries, then writes that dictionary's
 * bytes and the points; fromByteBuffer reads the same layout back into a new dictionary and
 * CategoricalTimeSeries and pairs them again. A zero-length value round-trips as null. The
 * extractor passes the raw input value through unconverted.
 */
package io.imply.druid.segment.serde.categoricaltimeseries;

import io.imply.druid.timeseries.OnheapCategoricalDictionary;
import io.imply.druid.timeseries.aggregation.categorical.CategoricalTimeSeriesAggregatorFactory;
import io.imply.druid.timeseries.categorical.CategoricalTimeSeries;
import io.imply.druid.timeseries.categorical.SerializableCategoricalTimeSeries;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

import org.apache.druid.data.input.InputRow;
import org.apache.druid.segment.data.ObjectStrategy;
import org.apache.druid.segment.serde.ComplexMetricExtractor;
import org.apache.druid.segment.serde.ComplexMetricSerde;

/**
 * Stores categorical time-series columns, little-endian: maxEntries, the length of the
 * dictionary, the dictionary of the values the series uses, the point count, then the timestamps
 * and the dictionary ids. A null series is stored as no bytes.
 */
public class SerializedCategoricalTimeSeriesComplexMetricSerde extends ComplexMetricSerde
{
  public static final String TYPE_NAME = "categoricalTimeSeries";

  private static final ObjectStrategy<SerializableCategoricalTimeSeries> STRATEGY = new ObjectStrategy<>()
  {
    @Override
    public Class<? extends SerializableCategoricalTimeSeries> getClazz()
    {
      return SerializableCategoricalTimeSeries.class;
    }

    @Nullable
    @Override
    public SerializableCategoricalTimeSeries fromByteBuffer(ByteBuffer buffer, int numBytes)
    {
      // Zero bytes is how toBytes writes a null series, so null comes back.
      if (numBytes == 0) {
        return null;
      }
      // The slice starts at the buffer's current position and has its own position; its order is
      // set explicitly because a new slice is big-endian while the writer used little-endian.
      final ByteBuffer bytes = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
      final int maxEntries = bytes.getInt();
      final int dictionaryLength = bytes.getInt();
      final OnheapCategoricalDictionary dictionary =
          OnheapCategoricalDictionary.fromBytes(bytes, dictionaryLength, maxEntries);
      final CategoricalTimeSeries timeSeries = new CategoricalTimeSeries(maxEntries);
      final int size = bytes.getInt();
      // The ids start after every timestamp. With size 3 and position p, timestamps sit at p, p+8,
      // p+16 and ids at p+24, p+28, p+32; timestamps are read relatively while ids are read by
      // absolute index.
      final int idsStart = bytes.position() + size * Long.BYTES;
      for (int i = 0; i < size; i++) {
        timeSeries.addDataPoint(bytes.getLong(), bytes.getInt(idsStart + i * Integer.BYTES));
      }
      return new SerializableCategoricalTimeSeries(timeSeries, dictionary);
    }

    @Override
    public byte[] toBytes(@Nullable SerializableCategoricalTimeSeries value)
    {
      if (value == null) {
        return new byte[0];
      }
      final int maxEntries = value.getTimeSeries().getMaxEntries();
      // Re-encoding against a new, empty dictionary gives the stored series its own dictionary,
      // independent of the one the value came with.
      final SerializableCategoricalTimeSeries own = CategoricalTimeSeriesAggregatorFactory.recreateStringTimeSeries(
          value,
          new OnheapCategoricalDictionary(maxEntries)
      );
      final byte[] dictionary = own.getDictionary().getSerializedBytes();
      final CategoricalTimeSeries timeSeries = own.getTimeSeries();
      // Three ints (maxEntries, dictionary length, point count) plus the dictionary plus twelve
      // bytes per point; a 20-byte dictionary with 2 points needs 12 + 20 + 24 = 56 bytes.
      final ByteBuffer bytes = ByteBuffer
          .allocate(3 * Integer.BYTES + dictionary.length + timeSeries.size() * (Long.BYTES + Integer.BYTES))
          .order(ByteOrder.LITTLE_ENDIAN)
          .putInt(maxEntries)
          .putInt(dictionary.length)
          .put(dictionary)
          .putInt(timeSeries.size());
      // All timestamps go first and then all ids, the layout fromByteBuffer relies on when it
      // computes idsStart.
      timeSeries.getTimestamps().forEach(bytes::putLong);
      timeSeries.getDictIds().forEach(bytes::putInt);
      return bytes.array();
    }

    /**
     * Orders series by their number of points, null first.
     */
    @Override
    public int compare(SerializableCategoricalTimeSeries lhs, SerializableCategoricalTimeSeries rhs)
    {
      // A null series counts as -1, so it sorts before an empty one at 0; two series of equal size
      // compare as equal whatever their contents.
      return Integer.compare(
          lhs == null ? -1 : lhs.getTimeSeries().size(),
          rhs == null ? -1 : rhs.getTimeSeries().size()
      );
    }
  };

  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  @Override
  public ComplexMetricExtractor<Object> getExtractor()
  {
    return new ComplexMetricExtractor<>()
    {
      @Override
      public Class<?> extractedClass()
      {
        return SerializableCategoricalTimeSeries.class;
      }

      @Nullable
      @Override
      public Object extractValue(InputRow inputRow, String metricName)
      {
        // The raw row value is returned unchanged; no conversion happens at ingestion.
        return inputRow.getRaw(metricName);
      }
    };
  }

  @Override
  public ObjectStrategy<SerializableCategoricalTimeSeries> getObjectStrategy()
  {
    return STRATEGY;
  }
}
