package io.imply.druid.paths;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

public class PathTreeTest
{
  /**
   * Each stack reads "frames:weight" with frames split on "/". For example, "main/run:3" adds
   * [main, run] with weight 3.
   */
  private static PathTree tree(PathTreeConfig config, String... stacks)
  {
    final PathTree tree = new PathTree(config);
    for (String stack : stacks) {
      final String[] parts = stack.split(":");
      tree.addStack(Arrays.asList(parts[0].split("/")), Long.parseLong(parts[1]));
    }
    return tree;
  }

  @Test
  public void testMergeWithCatchAlls()
  {
    final PathTree lhs = tree(PathTreeConfig.empty(), "main/run:3", "main/gc:2", "main/io:1");
    // pruneLimit 2 with three nodes: the lighter parse (4) goes into main's catch-all, leaving
    // main 5 + 4 = 9.
    final PathTree rhs = tree(new PathTreeConfig(null, null, null, 0, 2, 2), "main/run:5", "main/parse:4");
    Assertions.assertEquals("main(9)(4)\n  run(5)\n", rhs.asHumanReadableString());

    // The incoming catch-all takes every child of this tree's node that the incoming node doesn't
    // hold itself; matching children are merged below it.
    lhs.mergeIn((Object) rhs);
    // main is 6 + 9 = 15 and run 3 + 5 = 8. The catch-all holds 4 from parse, plus gc 2 and io 1,
    // for 7.
    Assertions.assertEquals("main(15)(7)\n  run(8)\n", lhs.asHumanReadableString());
    // gc and io went into the catch-all, so they leave the dictionary.
    Assertions.assertEquals(Arrays.asList("main", "run"), lhs.toWireFormat().getDictionary());

    // A child unknown to a node with a catch-all only adds to that catch-all.
    lhs.mergeIn(tree(PathTreeConfig.empty(), "main/gc:6"));
    // gc adds 6 to both main (21) and its catch-all (13).
    Assertions.assertEquals("main(21)(13)\n  run(8)\n", lhs.asHumanReadableString());
    lhs.addStack(Arrays.asList("main", "io"), 1);
    Assertions.assertEquals("main(22)(14)\n  run(8)\n", lhs.asHumanReadableString());
  }

  @Test
  public void testPruningKeepsNodesAtOrAbovePruneDepth()
  {
    final PathTree tree = tree(new PathTreeConfig(null, null, null, 1, 2, 1), "a:1", "b:2", "c:3");
    Assertions.assertEquals(3, tree.getNumNodes());
    // c becomes 3 + 4 = 7 and its catch-all takes d's and e's 4.
    tree.addStack(Arrays.asList("c", "d", "e"), 4);
    // The deepest, lightest nodes go first: e into d's catch-all, then d into c's; nodes at
    // pruneDepth stay even though the target is not reached.
    Assertions.assertEquals("a(1)\nb(2)\nc(7)(4)\n", tree.asHumanReadableString());
  }

  @Test
  public void testDeepCloneIsIndependentAndKeepsCatchAlls()
  {
    // pruneLimit 1 leaves only a; b and c fill its catch-all with 1 + 2 = 3.
    final PathTree tree = tree(new PathTreeConfig(null, null, null, 0, 1, 1), "a/b:1", "a/c:2");
    final PathTree clone = tree.deepClone();
    clone.addStack(Arrays.asList("a", "d"), 5);
    Assertions.assertEquals("a(3)(3)\n", tree.asHumanReadableString());
    Assertions.assertEquals("a(8)(8)\n", clone.asHumanReadableString());
  }

  @Test
  public void testCatchAllOfWeightZeroSurvivesTheWire()
  {
    final PathTree tree = tree(PathTreeConfig.empty(), "a:0", "a/b:0");
    tree.mergeIn(tree(new PathTreeConfig(null, null, null, 0, 0, 0), "a/c:0"));
    final PathTreeWireRepresentation wire = tree.toWireFormat();
    // One node. Its catch-all of weight 0 is written as 1 and still reads back as (0).
    Assertions.assertArrayEquals(new long[]{1}, wire.getCatchAllWeights());
    Assertions.assertEquals("a(0)(0)\n", PathTree.fromWireRepresentation(wire).asHumanReadableString());
  }
}
