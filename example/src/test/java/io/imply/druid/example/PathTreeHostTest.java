package io.imply.druid.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.imply.druid.paths.PathTree;
import io.imply.druid.paths.PathTreeAggregatorFactory;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PathTreeHostTest
{
  private static ExampleHost host;
  private static ObjectMapper mapper;

  @BeforeAll
  public static void setUp() throws Exception
  {
    host = new ExampleHost(new File("data/stacks.json"), null);
    mapper = host.jsonMapper();
  }

  @AfterAll
  public static void tearDown() throws Exception
  {
    host.close();
  }

  private static List<Map<String, Object>> trees(String granularity, String aggregatorFields) throws Exception
  {
    final List<?> rows = host.run(
        "{\"queryType\":\"timeseries\",\"dataSource\":\"example\",\"intervals\":[\"2024/2025\"],"
        + "\"granularity\":\"" + granularity + "\",\"aggregations\":[{\"type\":\"pathTree\",\"name\":\"tree\","
        + "\"pathColumn\":\"frames\",\"weightColumn\":\"weight\"" + aggregatorFields + "}]}"
    );
    return mapper.convertValue(rows, new TypeReference<List<Map<String, Object>>>() {})
                 .stream()
                 .map(row -> (Map<String, Object>) ((Map<String, Object>) row.get("result")).get("tree"))
                 .toList();
  }

  private static PathTree tree(String aggregatorFields) throws Exception
  {
    return PathTree.fromJsonifiedObject(trees("all", aggregatorFields).get(0));
  }

  @Test
  public void testWeightedTree() throws Exception
  {
    Assertions.assertEquals(
        "main(15)\n  run(10)\n    parse(5)\n    eval(5)\n      add(2)\n  gc(4)\n  io(1)\n    read(1)\n"
        + "worker(6)\n  run(6)\n    parse(6)\n",
        tree("").asHumanReadableString()
    );
  }

  @Test
  public void testPrefixesFromStartIndex() throws Exception
  {
    Assertions.assertEquals(
        "run(16)\n  parse(11)\n  eval(5)\n    add(2)\n",
        tree(",\"prefixes\":[[\"run\"],[\"run\",\"eval\"]],\"config\":{\"startIndex\":1}").asHumanReadableString()
    );
  }

  @Test
  public void testDepthLimitAndPruning() throws Exception
  {
    Assertions.assertEquals(
        "main(15)\n  run(10)\n  gc(4)\n  io(1)\nworker(6)\n  run(6)\n",
        tree(",\"config\":{\"maxDepth\":2}").asHumanReadableString()
    );
    // After the fourth row the tree holds seven nodes; the deepest, lightest go into catch-alls
    // until four are left.
    Assertions.assertEquals(
        "main(15)(5)\n  run(10)(10)\nworker(6)\n  run(6)(6)\n",
        tree(",\"config\":{\"pruneDepth\":1,\"pruneLimit\":6,\"pruneTarget\":4}").asHumanReadableString()
    );
  }

  @Test
  public void testMaxNodesInMemory()
  {
    final Exception e = Assertions.assertThrows(
        Exception.class,
        () -> tree(",\"config\":{\"maxNodesInMemory\":3}")
    );
    Assertions.assertTrue(e.getMessage().contains("Exceeded maxNodesInMemory[3]."), e.getMessage());
  }

  @Test
  public void testCombinePerMinuteTrees() throws Exception
  {
    final AggregatorFactory factory = mapper.readValue(
        "{\"type\":\"pathTree\",\"name\":\"tree\",\"pathColumn\":\"frames\",\"weightColumn\":\"weight\"}",
        AggregatorFactory.class
    );
    Object combined = null;
    for (Map<String, Object> minute : trees("minute", "")) {
      combined = factory.combine(combined, factory.deserialize(minute));
    }
    Assertions.assertEquals(tree("").asHumanReadableString(), ((PathTree) combined).asHumanReadableString());
  }

  @Test
  public void testWireRoundTrip() throws Exception
  {
    final Map<String, Object> wire = trees("all", ",\"config\":{\"pruneDepth\":1,\"pruneLimit\":6}").get(0);
    final AggregatorFactory factory = new PathTreeAggregatorFactory("tree", "frames", "weight", null, null);
    final PathTree tree = (PathTree) factory.deserialize(wire);
    Assertions.assertEquals(wire, mapper.convertValue(tree, new TypeReference<Map<String, Object>>() {}));
    Assertions.assertEquals(
        tree.asHumanReadableString(),
        mapper.readValue(mapper.writeValueAsString(tree), PathTree.class).asHumanReadableString()
    );
  }
}
