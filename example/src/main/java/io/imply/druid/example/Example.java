package io.imply.druid.example;

import java.io.File;

/**
 * The example: {@code Example DATA_FILE QUERY [METRICS_SPEC]}. Ingests the JSON-lines file as
 * datasource {@code example}, with the metrics spec (a JSON list of aggregator factories) applied
 * when given, runs the query (SQL, or a native query as JSON) and prints each result row as JSON.
 */
public class Example
{
  public static void main(String[] args)
  {
    int status = 0;
    try (ExampleHost host = new ExampleHost(new File(args[0]), args.length > 2 ? args[2] : null)) {
      for (Object row : host.run(args[1])) {
        System.out.println(host.jsonMapper().writeValueAsString(row));
      }
    }
    catch (Throwable e) {
      System.err.println("Query failed: " + e);
      status = 1;
    }
    System.exit(status);
  }
}
