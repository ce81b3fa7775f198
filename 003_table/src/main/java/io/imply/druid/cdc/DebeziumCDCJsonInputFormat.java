package io.imply.druid.cdc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.druid.data.input.InputEntity;
import org.apache.druid.data.input.InputEntityReader;
import org.apache.druid.data.input.InputFormat;
import org.apache.druid.data.input.InputRow;
import org.apache.druid.data.input.InputRowSchema;
import org.apache.druid.data.input.TextReader;
import org.apache.druid.data.input.impl.MapInputRowParser;

/**
 * Reads Debezium change events, one JSON value per line, with or without their schema envelope.
 * Each row carries the raw fields eventType and eventRow: a create, update or snapshot read is a
 * fullUpdate of the after image, a delete a tombstone of the before image. The row's own columns
 * come from that image. Empty lines and empty messages give no row.
 */
public class DebeziumCDCJsonInputFormat implements InputFormat
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public boolean isSplittable()
  {
    // Each file is read by a single reader in line order.
    return false;
  }

  @Override
  public InputEntityReader createReader(InputRowSchema inputRowSchema, InputEntity source, File temporaryDirectory)
  {
    return new TextReader.Strings(inputRowSchema, source)
    {
      @Override
      public List<InputRow> parseInputRows(String line)
      {
        final List<Map<String, Object>> events = toMap(line);
        // toMap yields at most one event, so at most one row.
        return events.isEmpty()
               ? Collections.emptyList()
               : Collections.singletonList(MapInputRowParser.parse(getInputRowSchema(), events.get(0)));
      }

      @Override
      protected List<Map<String, Object>> toMap(String line)
      {
        try {
          // A blank line is not parsed and gives no row.
          final Map<String, Object> message = line.isBlank()
              ? null
              : MAPPER.readValue(line, new TypeReference<Map<String, Object>>() {});
          // With the schema envelope the event sits under "payload"; without it the message itself
          // is the event. A JSON null parses to null and also gives no row.
          final Map<String, Object> event = message != null && message.containsKey("payload")
              ? (Map<String, Object>) message.get("payload")
              : message;
          if (event == null) {
            return Collections.emptyList();
          }
          final boolean delete = "d".equals(event.get("op"));
          // Only op "d" uses the before image; every other op uses the after image. A missing
          // image gives a row holding just the two added fields.
          final Map<String, Object> image = (Map<String, Object>) event.get(delete ? "before" : "after");
          final Map<String, Object> row = image == null ? new HashMap<>() : new HashMap<>(image);
          row.put("eventType", delete ? "tombstone" : "fullUpdate");
          // eventRow is the image itself, possibly null, not the copy that carries the added
          // fields.
          row.put("eventRow", image);
          return Collections.singletonList(row);
        }
        catch (IOException e) {
          // A line that is not valid JSON stops reading instead of being skipped.
          throw new RuntimeException(e);
        }
      }

      @Override
      public int getNumHeaderLinesToSkip()
      {
        return 0;
      }

      @Override
      public boolean needsToProcessHeaderLine()
      {
        return false;
      }

      @Override
      public void processHeaderLine(String line)
      {
      }
    };
  }
}
