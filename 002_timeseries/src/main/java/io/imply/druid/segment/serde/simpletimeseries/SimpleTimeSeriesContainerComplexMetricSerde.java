/*
 * Serializes simple time-series containers with ByteBuffer's default big-endian order on both
 * sides. toBytes writes the window bounds, maxEntries, the point count, every timestamp and then
 * every value; fromByteBuffer reads them back in that order. A null container, or one holding no
 * series, becomes zero bytes, and zero bytes come back as a container holding null rather than
 * null itself. A decoded series always gets DeduplicationMode.NONE.
 */
package io.imply.druid.segment.serde.simpletimeseries;

import io.imply.druid.timeseries.SimpleTimeSeries;
import io.imply.druid.timeseries.SimpleTimeSeriesContainer;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.apache.druid.data.input.InputRow;
import org.apache.druid.java.util.common.Intervals;
import org.apache.druid.segment.data.ObjectStrategy;
import org.apache.druid.segment.serde.ComplexMetricExtractor;
import org.apache.druid.segment.serde.ComplexMetricSerde;

/**
 * Stores simple time-series columns. A series is written as its window (start and end millis),
 * maxEntries, the point count, then the timestamps and the data points; a null series as no
 * bytes.
 */
public class SimpleTimeSeriesContainerComplexMetricSerde extends ComplexMetricSerde
{
  public static final String TYPE_NAME = "simpleTimeSeries";

  private static final ObjectStrategy<SimpleTimeSeriesContainer> STRATEGY = new ObjectStrategy<>()
  {
    @Override
    public Class<? extends SimpleTimeSeriesContainer> getClazz()
    {
      return SimpleTimeSeriesContainer.class;
    }

    @Override
    public SimpleTimeSeriesContainer fromByteBuffer(ByteBuffer buffer, int numBytes)
    {
      if (numBytes == 0) {
        // A container is returned even when empty, so readers can call isNull without first
        // checking for null.
        return SimpleTimeSeriesContainer.createFromInstance(null);
      }
      final ByteBuffer bytes = buffer.slice();
      // Java evaluates arguments left to right, so the first getLong is the window start, the
      // second its end and the getInt maxEntries, matching the write order.
      final SimpleTimeSeries timeSeries = new SimpleTimeSeries(
          Intervals.utc(bytes.getLong(), bytes.getLong()),
          bytes.getInt(),
          SimpleTimeSeries.DeduplicationMode.NONE
      );
      // Points go straight into the lists, skipping addDataPoint, so neither the window nor
      // maxEntries is checked on read.
      final int size = bytes.getInt();
      for (int i = 0; i < size; i++) {
        timeSeries.getTimestamps().add(bytes.getLong());
      }
      for (int i = 0; i < size; i++) {
        timeSeries.getDataPoints().add(bytes.getDouble());
      }
      return SimpleTimeSeriesContainer.createFromInstance(timeSeries);
    }

    @Override
    public byte[] toBytes(@Nullable SimpleTimeSeriesContainer container)
    {
      // Both a null container and an empty one are written as zero bytes and read back as an empty
      // container.
      if (container == null || container.isNull()) {
        return new byte[0];
      }
      final SimpleTimeSeries timeSeries = container.getSimpleTimeSeries();
      // Two longs for the window, two ints for maxEntries and the count, then eight bytes each for
      // a timestamp and a double per point; 3 points need 24 + 48 = 72 bytes.
      final ByteBuffer bytes = ByteBuffer.allocate(2 * Long.BYTES + 2 * Integer.BYTES + timeSeries.size() * 2 * Long.BYTES);
      bytes.putLong(timeSeries.getWindow().getStartMillis())
           .putLong(timeSeries.getWindow().getEndMillis())
           .putInt(timeSeries.getMaxEntries())
           .putInt(timeSeries.size());
      timeSeries.getTimestamps().forEach(bytes::putLong);
      timeSeries.getDataPoints().forEach(bytes::putDouble);
      return bytes.array();
    }

    /**
     * Orders series by their number of points, a null series first.
     */
    @Override
    public int compare(SimpleTimeSeriesContainer lhs, SimpleTimeSeriesContainer rhs)
    {
      // A container with no series counts as -1, so it sorts before an empty series at 0.
      return Integer.compare(
          lhs.isNull() ? -1 : lhs.getSimpleTimeSeries().size(),
          rhs.isNull() ? -1 : rhs.getSimpleTimeSeries().size()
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
        return SimpleTimeSeriesContainer.class;
      }

      @Nullable
      @Override
      public Object extractValue(InputRow inputRow, String metricName)
      {
        // The raw row value is returned unchanged.
        return inputRow.getRaw(metricName);
      }
    };
  }

  @Override
  public ObjectStrategy<SimpleTimeSeriesContainer> getObjectStrategy()
  {
    return STRATEGY;
  }
}
