/*
 * Checks the pathTree aggregator end to end through an ExampleHost holding two segments, one per
 * stacks file, built once in setUp and closed in tearDown. Each test sends a granularity-all
 * timeseries query through trees() and pulls the tree out of the first result row. It rebuilds the
 * tree with PathTree.fromJsonifiedObject and compares its human-readable form. That form has one
 * line per node, indented two spaces per level, with the node's weight in parentheses and, where
 * pruning made a catch-all, the catch-all's weight in a second pair.
 */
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
    host = new ExampleHost(List.of(new File("data/stacks.json"), new File("data/stacks2.json")), null);
    mapper = host.jsonMapper();
  }

  @AfterAll
  public static void tearDown() throws Exception
  {
    host.close();
  }

  /**
   * The trees of a query over the interval; the host holds two segments, stacks.json on 2024-01-01
   * and stacks2.json on 2024-01-02.
   */
  private static List<Map<String, Object>> trees(String interval, String aggregatorFields) throws Exception
  {
    // aggregatorFields is spliced inside the aggregator object right after weightColumn, so it
    // must be empty or begin with a comma, as every caller here does.
    final List<?> rows = host.run(
        "{\"queryType\":\"timeseries\",\"dataSource\":\"example\",\"intervals\":[\"" + interval + "\"],"
        + "\"granularity\":\"all\",\"aggregations\":[{\"type\":\"pathTree\",\"name\":\"tree\","
        + "\"pathColumn\":\"frames\",\"weightColumn\":\"weight\"" + aggregatorFields + "}]}"
    );
    // Rows are converted to plain maps; each timeseries row keeps its aggregates under result,
    // keyed by aggregator name, hence the tree lookup.
    return mapper.convertValue(rows, new TypeReference<List<Map<String, Object>>>() {})
                 .stream()
                 .map(row -> (Map<String, Object>) ((Map<String, Object>) row.get("result")).get("tree"))
                 .toList();
  }

  private static PathTree tree(String aggregatorFields) throws Exception
  {
    // Only the first interval is queried, so this reads the first file's segment alone.
    return PathTree.fromJsonifiedObject(trees("2024-01-01/2024-01-02", aggregatorFields).get(0));
  }

  @Test
  public void testWeightedTree() throws Exception
  {
    // Weights add up along the tree: main 15 is run 10 plus gc 4 plus io 1, and run 10 is parse 5
    // plus eval 5.
    Assertions.assertEquals(
        "main(15)\n  run(10)\n    parse(5)\n    eval(5)\n      add(2)\n  gc(4)\n  io(1)\n    read(1)\n"
        + "worker(6)\n  run(6)\n    parse(6)\n",
        tree("").asHumanReadableString()
    );
  }

  @Test
  public void testPrefixesFromStartIndex() throws Exception
  {
    // startIndex 1 drops each stack's leading frame, so the run subtrees under main and worker
    // merge: run 16 is 10 plus 6 and parse 11 is 5 plus 6.
    Assertions.assertEquals(
        "run(16)\n  parse(11)\n  eval(5)\n    add(2)\n",
        tree(",\"prefixes\":[[\"run\"],[\"run\",\"eval\"]],\"config\":{\"startIndex\":1}").asHumanReadableString()
    );
  }

  @Test
  public void testDepthLimitAndPruning() throws Exception
  {
    // maxDepth 2 cuts the tree below the second level while deeper weight still counts in its
    // ancestors, so run stays at 10. In the pruned tree, main's catch-all holds gc 4 plus io 1 and
    // run's holds parse 5 plus eval 5.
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
    // A limit of three nodes is below what the first segment builds, so the query fails with the
    // limit named in brackets.
    final Exception e = Assertions.assertThrows(
        Exception.class,
        () -> tree(",\"config\":{\"maxNodesInMemory\":3}")
    );
    Assertions.assertTrue(e.getMessage().contains("Exceeded maxNodesInMemory[3]."), e.getMessage());
  }

  @Test
  public void testOneFrameStack() throws Exception
  {
    // The second interval holds only the second file's segment; idle(3) is a root with no
    // children.
    Assertions.assertEquals(
        "main(3)\n  run(2)\n    parse(2)\n  io(1)\n    write(1)\nidle(3)\nworker(4)\n  run(4)\n    eval(4)\n",
        PathTree.fromJsonifiedObject(trees("2024-01-02/2024-01-03", "").get(0)).asHumanReadableString()
    );
  }

  @Test
  public void testMergeAcrossSegments() throws Exception
  {
    // The wide interval spans both segments, whose trees merge by adding weights per path: main 18
    // is 15 plus 3, run 12 is 10 plus 2, and io gains write from the second segment.
    Assertions.assertEquals(
        "main(18)\n  run(12)\n    parse(7)\n    eval(5)\n      add(2)\n  gc(4)\n  io(2)\n    read(1)\n    write(1)\n"
        + "worker(10)\n  run(10)\n    parse(6)\n    eval(4)\nidle(3)\n",
        PathTree.fromJsonifiedObject(trees("2024/2025", "").get(0)).asHumanReadableString()
    );
    // Each segment's tree has catch-alls. The second segment's main holds only a catch-all, which
    // may hold any child of main, so the first segment's run under main goes into it too.
    Assertions.assertEquals(
        "main(18)(18)\nworker(10)\n  run(10)(10)\nidle(3)\n",
        PathTree.fromJsonifiedObject(
            trees("2024/2025", ",\"config\":{\"pruneDepth\":1,\"pruneLimit\":6,\"pruneTarget\":4}").get(0)
        ).asHumanReadableString()
    );
  }

  @Test
  public void testWireRoundTrip() throws Exception
  {
    // The wire form here is a merged, pruned tree, so the round trip covers catch-all nodes too.
    final Map<String, Object> wire = trees("2024/2025", ",\"config\":{\"pruneDepth\":1,\"pruneLimit\":6}").get(0);
    // The factory's last two arguments are left null; only its deserialize is used, to turn the
    // wire map into a PathTree.
    final AggregatorFactory factory = new PathTreeAggregatorFactory("tree", "frames", "weight", null, null);
    final PathTree tree = (PathTree) factory.deserialize(wire);
    // Serializing back must give the exact map. A trip through JSON text and Jackson's PathTree
    // deserialization must also print the same tree.
    Assertions.assertEquals(wire, mapper.convertValue(tree, new TypeReference<Map<String, Object>>() {}));
    Assertions.assertEquals(
        tree.asHumanReadableString(),
        mapper.readValue(mapper.writeValueAsString(tree), PathTree.class).asHumanReadableString()
    );
  }
}
