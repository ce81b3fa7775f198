/*
 * Accumulates weighted string paths, such as call stacks, into a prefix tree whose nodes hold
 * dictionary ids instead of strings; each node's weight counts every path that passed through it.
 * addStack and mergeNodes grow the tree. Past the configured limit, pruneTo folds the deepest,
 * lightest live nodes into their parent's catch-all and marks them dead, then compacts the node
 * list and renumbers the dictionary. The dictionary list and its inverted map must always agree,
 * and every non-root node sits in the nodes list. Trees round-trip through a flat parallel-array
 * wire form that toWireFormat writes and the two static factories read.
 */
package io.imply.druid.paths;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.druid.java.util.common.IAE;
import org.apache.druid.java.util.common.ISE;
import org.apache.druid.java.util.common.Pair;

public class PathTree
{
  /**
   * Orders live nodes before dead ones (false sorts first), then shallower before deeper, then
   * heavier before lighter. The weight comparison swaps its arguments to get descending order, so
   * walking from the end of the sorted list meets the deepest, lightest live nodes first.
   */
  private static final Comparator<Node> PRUNING_COMPARATOR = (lhs, rhs) -> {
    int retVal;

    retVal = Boolean.compare(lhs.dead, rhs.dead);
    if (retVal != 0) {
      return retVal;
    }

    retVal = Integer.compare(lhs.depth, rhs.depth);
    if (retVal != 0) {
      return retVal;
    }

    return Long.compare(rhs.weight, lhs.weight);
  };

  /**
   * Rebuilds a tree from arrays indexed by node position. dictionaryValues, nodeWeights and
   * catchAllWeights give each node's fields, numChildren and childrenIds give the edges, and roots
   * lists the top-level nodes.
   */
  @JsonCreator
  public static PathTree fromWireRepresentation(PathTreeWireRepresentation wire)
  {
    int[] dictionaryValues = wire.getDictionaryValues();
    long[] nodeWeights = wire.getNodeWeights();
    long[] catchAllWeights = wire.getCatchAllWeights();

    ArrayList<Node> nodes = new ArrayList<>(dictionaryValues.length);
    for (int i = 0; i < dictionaryValues.length; i++) {
      Node node = new Node(dictionaryValues[i]);
      node.weight = nodeWeights[i];
      // Catch-all weights are stored plus one so that zero can mean no catch-all: a stored 5 is a
      // catch-all of weight 4, and a stored 1 is an empty catch-all.
      node.hasCatchAll = catchAllWeights[i] != 0;
      if (node.hasCatchAll) {
        node.catchAllWeight = catchAllWeights[i] - 1;
      }

      nodes.add(node);
    }

    int[] numChildren = wire.getNumChildren();
    int[] childrenIds = wire.getChildrenIds();

    // childrenIds is one flat list consumed in node order. With numChildren [2,0,0] and
    // childrenIds [1,2], node 0 takes nodes 1 and 2, and the cursor ends at 2.
    int childIndex = 0;

    for (int i = 0; i < numChildren.length; i++) {
      Node node = nodes.get(i);

      for (int j = 0; j < numChildren[i]; j++) {
        Node child = nodes.get(childrenIds[childIndex++]);
        node.addChild(child);
      }
    }

    // The root is not serialized; its weight is rebuilt as the sum of each top-level node's weight
    // and catch-all weight.
    Node root = Node.root();
    for (int rootId : wire.getRoots()) {
      Node rootNode = nodes.get(rootId);
      root.addChild(rootNode);
      root.increment(rootNode.weight);
      root.increment(rootNode.catchAllWeight);
    }

    // Nodes built from the wire start at depth -1, so depths are assigned top-down from the root,
    // which is at depth 0, before pruning compares them.
    root.fixDepth();

    return new PathTree(
        wire.getDictionary(),
        nodes,
        root,
        wire.getConfig()
    );
  }

  /**
   * Same decoding as fromWireRepresentation, but from a generic map of lists, reading numbers
   * through Number so any numeric element type works. Each key must be present and hold an
   * ArrayList, or a NullPointerException or ClassCastException follows.
   */
  public static PathTree fromJsonifiedObject(Map<String, Object> obj)
  {

    ArrayList<String> dictionary = (ArrayList<String>) obj.get("dictionary");

    ArrayList<Number> dictionaryValues = (ArrayList<Number>) obj.get("dictionaryValues");
    ArrayList<Number> nodeWeights = (ArrayList<Number>) obj.get("nodeWeights");
    ArrayList<Number> catchAllWeights = (ArrayList<Number>) obj.get("catchAllWeights");
    ArrayList<Number> numChildren = (ArrayList<Number>) obj.get("numChildren");
    ArrayList<Number> childrenIds = (ArrayList<Number>) obj.get("childrenIds");
    ArrayList<Number> wireRoots = (ArrayList<Number>) obj.get("roots");

    ArrayList<Node> nodes = new ArrayList<>(dictionaryValues.size());
    for (int i = 0; i < dictionaryValues.size(); i++) {
      Node node = new Node(dictionaryValues.get(i).intValue());
      node.weight = nodeWeights.get(i).longValue();
      long catchAllWeight = catchAllWeights.get(i).longValue();
      node.hasCatchAll = catchAllWeight != 0;
      if (node.hasCatchAll) {
        node.catchAllWeight = catchAllWeight - 1;
      }

      nodes.add(node);
    }

    int childIndex = 0;
    for (int i = 0; i < numChildren.size(); i++) {
      Node node = nodes.get(i);

      for (int j = 0; j < numChildren.get(i).intValue(); j++) {
        Node child = nodes.get(childrenIds.get(childIndex++).intValue());
        node.addChild(child);
      }
    }

    Node root = Node.root();
    for (Number rootId : wireRoots) {
      Node rootNode = nodes.get(rootId.intValue());
      root.addChild(rootNode);
      root.increment(rootNode.weight);
      root.increment(rootNode.catchAllWeight);
    }

    root.fixDepth();

    return new PathTree(dictionary, nodes, root, PathTreeConfig.fromObject(obj.get("config")));
  }

  private final PathTreeConfig config;
  /**
   * Maps a dictionary id, which is its index, to the frame string; dictionaryInverted holds the
   * reverse mapping, and both are changed together.
   */
  private final ArrayList<String> dictionary;
  private final Map<String, Integer> dictionaryInverted;
  /**
   * Every non-root node, live or dead; the root is held separately. Dead nodes remain here until
   * cleanNodes drops them.
   */
  private final ArrayList<Node> nodes;
  private final Node root;
  /**
   * Set when a merge folds children into a catch-all, which leaves dead nodes in the list and
   * possibly unused dictionary entries.
   */
  private boolean dirtyFlag = false;

  public PathTree(PathTreeConfig config)
  {
    this(new ArrayList<>(), new ArrayList<>(), Node.root(), config);
  }

  PathTree(
      ArrayList<String> dictionary,
      ArrayList<Node> nodes,
      Node root,
      PathTreeConfig config
  )
  {
    this.dictionary = dictionary;
    this.nodes = nodes;
    this.root = root;
    this.config = config == null ? PathTreeConfig.empty() : config;

    // The inverted map is built from the list, so an id is always the string's position; if a
    // string appears twice, the later index wins.
    dictionaryInverted = new HashMap<>();
    for (int i = 0; i < dictionary.size(); i++) {
      dictionaryInverted.put(dictionary.get(i), i);
    }
  }

  public int dictionarySize()
  {
    return dictionary.size();
  }

  /**
   * Adds one path with the given weight. Frames before the config's start index are skipped, then
   * each remaining frame is interned and its child is created or incremented, so every node along
   * the path gains the full weight.
   */
  public void addStack(List<String> stack, long weight)
  {
    // First, skipover all the prefixes that are before startIndex
    Iterator<String> stackIter = stack.iterator();
    // The root counts the weight even when the path is too short to reach the start index and
    // nothing else changes.
    root.increment(weight);
    for (int skipIndex = 0; stackIter.hasNext() && skipIndex < config.getStartIndex(); skipIndex++) {
      stackIter.next();
    }

    if (!stackIter.hasNext()) {
      return;
    }

    int currNumNodes = nodes.size();

    int depth = 0;
    Node currNode = root;

    // The walk also stops when upsertChild returns no node. That happens when a node has a
    // catch-all and lacks this frame: the weight goes into the catch-all and deeper frames are
    // dropped.
    while (currNode != null && stackIter.hasNext() && !config.outsideDepth(depth)) {
      String next = stackIter.next();
      int nextId = getOrMakeDictionaryId(next);
      UpsertResponse upsert = currNode.upsertChild(nextId, weight);
      if (upsert.isNew()) {
        // Throws ISE when the list already holds maxNodesInMemory nodes.
        if (nodes.size() == config.getMaxNodesInMemory()) {
          throw new ISE("Exceeded maxNodesInMemory[%,d].", config.getMaxNodesInMemory());
        }
        nodes.add(upsert.getNode());
      }

      currNode = upsert.getNode();

      ++depth;
    }

    int endNumNodes = nodes.size();

    // Pruning runs only when the path went deeper than the prune depth, this call created nodes,
    // and the new count is above the configured limit. Paths that only add weight to existing
    // nodes never trigger it.
    if (depth > config.getPruneDepth() && (currNumNodes != endNumNodes) && config.abovePruneLimit(endNumNodes)) {
      pruneTo(config.getPruneTarget());
    }
  }

  /**
   * Writes nodes in list order; a node's position becomes its nodeId, which childrenIds and roots
   * refer to.
   */
  @JsonValue
  public PathTreeWireRepresentation toWireFormat()
  {
    // Dead nodes left by a merge must not be written, so the list is compacted and the dictionary
    // renumbered first.
    if (dirtyFlag) {
      BitSet idsUsed = cleanNodes(nodes, dictionarySize());

      cleanDictionary(dictionarySize(), idsUsed);
      dirtyFlag = false;
    }

    int[] dictionaryValues = new int[nodes.size()];
    long[] nodesWeights = new long[nodes.size()];
    long[] catchAllWeights = new long[nodes.size()];
    int[] numChildren = new int[nodes.size()];

    int numChildrens = 0;

    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      node.nodeId = i;
      dictionaryValues[i] = node.dictionaryId;
      nodesWeights[i] = node.weight;
      numChildren[i] = node.children.size();
      numChildrens += numChildren[i];
      // Stored plus one, matching the decoding in fromWireRepresentation; a node without a
      // catch-all is written as 0.
      catchAllWeights[i] = node.hasCatchAll ? node.catchAllWeight + 1 : 0;
    }

    int[] childrenIds = new int[numChildrens];
    int childIndex = 0;

    for (Node node : nodes) {
      for (Node value : node.getChildren()) {
        childrenIds[childIndex++] = value.nodeId;
      }
    }

    return new PathTreeWireRepresentation(
        dictionary,
        dictionaryValues,
        nodesWeights,
        catchAllWeights,
        numChildren,
        childrenIds,
        root.getChildren().stream().mapToInt(node -> node.nodeId).toArray(),
        config
    );
  }

  /**
   * Accepts either tree type. An empty PathTree is skipped and the receiver is returned unchanged;
   * any other type raises IAE.
   */
  public PathTree mergeIn(Object obj)
  {
    if (obj instanceof PathTree) {
      PathTree rhs = (PathTree) obj;

      if (rhs.isEmpty()) {
        return this;
      }

      return mergeIn(rhs);
    } else if (obj instanceof DictionaryPathTree) {
      return mergeIn((DictionaryPathTree) obj);
    }

    throw new IAE(
        "Cannot merge in object of type[%s]",
        obj.getClass()
    );
  }

  public PathTree mergeIn(PathTree toMerge)
  {
    return mergeNodes(toMerge.dictionary.size(), toMerge.dictionary::get, toMerge.root);
  }

  public PathTree mergeIn(DictionaryPathTree toMerge)
  {
    // BitSet.length is one past the highest used id, which sizes the id conversion table.
    return mergeNodes(toMerge.getIdsUsed().length(), toMerge::dictionaryLookup, toMerge.getRoot());
  }

  /**
   * Walks both trees in parallel with a stack of (local, incoming) pairs. It adds incoming weights
   * to matching local nodes, creates local nodes that are missing, and translates ids through the
   * strings they stand for. Returns this tree, changed in place.
   */
  @Nonnull
  private PathTree mergeNodes(int maxDictId, Function<Integer, String> lookupFn, Node toMergeRoot)
  {
    // This map maps dictionaryId's from the incoming tree to dictionaryId's of this tree
    int[] rhsDictConversions = new int[maxDictId];
    // -1 marks an incoming id not yet translated; once translated, an id is cached for the rest of
    // the merge.
    Arrays.fill(rhsDictConversions, -1);

    ArrayDeque<Pair<Node, Node>> stack = new ArrayDeque<>();
    stack.push(Pair.of(root, toMergeRoot));

    while (!stack.isEmpty()) {
      Pair<Node, Node> curr = stack.pop();

      Node lhs = curr.lhs;
      Node rhs = curr.rhs;

      // both trees have the same dictionary entries
      lhs.weight += rhs.weight;
      // For catch-alls, we first need to attempt to "pull-down" any of the nodes from the incoming tree that have
      // matching dictionary entries because we don't want to add those to the catch-all

      if (rhs.hasCatchAll) {
        // An incoming catch-all means the incoming tree dropped any child it does not list, so the
        // local node keeps only the children the incoming node also has and folds the rest into
        // its catch-all. For example, local children {a, b, c} against incoming {a} leave only a,
        // and the weights of b and c go into the catch-all.
        lhs.hasCatchAll = true;
        lhs.catchAllWeight += rhs.catchAllWeight;

        Set<Integer> lhsChildIds = new HashSet<>();
        for (Node node : lhs.getChildren()) {
          lhsChildIds.add(node.dictionaryId);
        }

        for (Node rhsNode : rhs.getChildren()) {
          if (rhsDictConversions[rhsNode.dictionaryId] != -1) {
            lhsChildIds.remove(rhsDictConversions[rhsNode.dictionaryId]);
          } else {
            // A string unknown locally cannot match a local child, so it stays untranslated here
            // and gets a new local id in the loop below.
            Integer lhsId = dictionaryInverted.get(lookupFn.apply(rhsNode.dictionaryId));
            if (lhsId != null) {
              rhsDictConversions[rhsNode.dictionaryId] = lhsId;
              lhsChildIds.remove(lhsId);
            }
          }
        }

        // Folding marks the moved subtrees dead but leaves them in nodes, hence the dirty flag.
        for (Integer childId : lhsChildIds) {
          dirtyFlag = true;
          lhs.intoCatchAll(lhs.getChild(childId));
        }
      }

      for (Node rhsChild : rhs.getChildren()) {
        if (rhsDictConversions[rhsChild.dictionaryId] == -1) {
          rhsDictConversions[rhsChild.dictionaryId] = getOrMakeDictionaryId(lookupFn.apply(rhsChild.dictionaryId));
        }
        int nodeDictId = rhsDictConversions[rhsChild.dictionaryId];
        // Zero weight here because the pair's weights are added when it is popped. If the local
        // node has a catch-all and lacks this child, no node comes back, and the incoming child's
        // weight goes into the catch-all instead; since node weights include every path through
        // them, that covers the child's whole subtree.
        UpsertResponse upsertResponse = lhs.upsertChild(nodeDictId, 0);
        Node lhsChild = upsertResponse.getNode();
        if (upsertResponse.isNew()) {
          if (nodes.size() == config.getMaxNodesInMemory()) {
            throw new ISE("Exceeded maxNodesInMemory[%,d].", config.getMaxNodesInMemory());
          }
          nodes.add(lhsChild);
        } else if (lhsChild == null) {
          lhs.catchAllWeight += rhsChild.weight;
        }

        if (lhsChild != null) {
          // Only pairs with a local counterpart are descended into.
          stack.push(Pair.of(lhsChild, rhsChild));
        }
      }
    }

    // Unlike addStack, a merge checks the limit whatever the depth and whether or not nodes were
    // created.
    if (config.abovePruneLimit(nodes.size())) {
      pruneTo(config.getPruneTarget());
    }

    return this;
  }

  public Node getRoot()
  {
    return root;
  }

  /**
   * Copies the tree by walking (source, copy) pairs. Only nodes reachable from the root are
   * copied, so nodes already folded into a catch-all are not carried over.
   */
  public PathTree deepClone()
  {
    ArrayList<Node> nodes = new ArrayList<>();
    Node root = Node.root();

    ArrayDeque<Pair<Node, Node>> toVisit = new ArrayDeque<>();
    toVisit.push(Pair.of(this.root, root));

    while (!toVisit.isEmpty()) {
      Pair<Node, Node> popped = toVisit.pop();

      Node lhs = popped.lhs;
      Node rhs = popped.rhs;

      for (Node child : lhs.getChildren()) {
        UpsertResponse upsertResponse = rhs.upsertChild(child.dictionaryId, child.weight);
        if (upsertResponse.isNew) {
          Node newChild = upsertResponse.getNode();
          nodes.add(newChild);
          toVisit.push(Pair.of(child, newChild));
        } else {
          // The copy starts with no children and no catch-all, so each upsert must create a node.
          throw new ISE("This should never happen");
        }
      }

      // Copied only after the children loop: with hasCatchAll already set, upsertChild would send
      // each child into the catch-all and return no node.
      rhs.hasCatchAll = lhs.hasCatchAll;
      rhs.catchAllWeight = lhs.catchAllWeight;
      rhs.dead = lhs.dead;
    }

    // Non-root copies get their weight through upsertChild, but the root's weight has to be copied
    // here.
    root.weight = this.root.weight;
    root.hasCatchAll = this.root.hasCatchAll;
    root.catchAllWeight = this.root.catchAllWeight;

    // The dictionary list is copied so the clone can intern strings on its own; the config object
    // is shared.
    PathTree retVal = new PathTree(new ArrayList<>(dictionary), nodes, root, config);
    retVal.dirtyFlag = dirtyFlag;
    return retVal;
  }

  /**
   * One line per node, indented two spaces per level, written as frame(weight), then
   * (catchAllWeight) when there is a catch-all. The root itself is not printed, and sibling order
   * follows the children maps.
   */
  public String asHumanReadableString()
  {
    StringBuilder bob = new StringBuilder();

    for (Node value : root.getChildren()) {
      value.intoHumanReadableString(dictionary::get, bob, "");
    }

    return bob.toString();
  }

  /**
   * New strings are appended, so a new id is always the current dictionary size.
   */
  private int getOrMakeDictionaryId(String value)
  {
    Integer nextId = dictionaryInverted.get(value);
    if (nextId == null) {
      nextId = dictionary.size();
      dictionary.add(value);
      dictionaryInverted.put(value, nextId);
    }
    return nextId;
  }

  /**
   * Weight is ignored, so a tree that only saw paths shorter than the start index still counts as
   * empty.
   */
  public boolean isEmpty()
  {
    return root.isEmpty();
  }

  public int getNumNodes()
  {
    return nodes.size();
  }

  /**
   * A node is keyed in its parent's children map by its dictionaryId. The catch-all holds weight
   * for children that were folded away or refused.
   */
  public static class Node
  {
    int dictionaryId;
    private final Map<Integer, Node> children;

    static Node root()
    {
      // The root sits at depth 0 with dictionary id -1, which no interned string gets.
      return new Node(0, -1);
    }

    private long weight = 0;
    private boolean hasCatchAll = false;
    private long catchAllWeight = 0;
    /**
     * -1 for nodes built with the single-argument constructor until fixDepth runs.
     */
    private int depth;
    private Node parent = null;
    /**
     * Position in the node list, assigned by toWireFormat to encode child references.
     */
    private int nodeId;
    /**
     * Set for a node folded into a catch-all and for its whole subtree. Dead nodes are cut off
     * from the live tree but stay in the node list until compaction.
     */
    private boolean dead;

    public Node(int dictionaryId)
    {
      this(-1, dictionaryId);
    }

    public Node(int depth, int dictionaryId)
    {
      this.depth = depth;
      this.dictionaryId = dictionaryId;
      children = new HashMap<>();
    }

    public long getWeight()
    {
      return weight;
    }

    public long getCatchAllWeight()
    {
      return catchAllWeight;
    }

    public boolean isEmpty()
    {
      return children.isEmpty() && !hasCatchAll;
    }

    public void increment(long weight)
    {
      this.weight += weight;
    }

    /**
     * Detaches the child, adds its weight to this node's catch-all, and marks the child and all
     * its descendants dead with an iterative walk. The descendants keep their links to one
     * another; only the removal from this node's map cuts them off.
     */
    private void intoCatchAll(Node child)
    {
      removeChild(child);
      if (!hasCatchAll) {
        hasCatchAll = true;
      }
      catchAllWeight += child.weight;

      ArrayDeque<Node> toVisit = new ArrayDeque<>();
      toVisit.push(child);
      while (!toVisit.isEmpty()) {
        Node curr = toVisit.pop();

        curr.dead = true;
        for (Node node : curr.getChildren()) {
          toVisit.push(node);
        }
      }
    }

    public void addChild(Node node)
    {
      if (node.parent != null) {
        throw new ISE("Node already has a parent, no kidnapping allowed.");
      }
      node.parent = this;
      // put replaces any existing child that has the same dictionaryId.
      children.put(node.dictionaryId, node);
    }

    public Node getChild(int dictionaryId)
    {
      return children.get(dictionaryId);
    }

    public Collection<Node> getChildren()
    {
      return children.values();
    }

    /**
     * An existing child gets the weight and comes back as old. A missing child under a node with a
     * catch-all adds the weight to the catch-all and returns none with a null node. Otherwise a
     * new child is created at depth plus one with the weight and comes back as a birth.
     */
    public UpsertResponse upsertChild(int nextId, long weight)
    {
      Node childNode = getChild(nextId);
      if (childNode == null) {
        if (hasCatchAll) {
          catchAllWeight += weight;
          return UpsertResponse.none();
        }
        childNode = new Node(depth + 1, nextId);
        childNode.weight = weight;
        addChild(childNode);
        return UpsertResponse.birth(childNode);
      } else {
        childNode.increment(weight);
        return UpsertResponse.old(childNode);
      }
    }

    public void updateDictionaryId(int newId)
    {
      if (dictionaryId == newId) {
        return;
      }

      if (parent != null) {
        // Removes the old key only if it still points to this node, because during renumbering a
        // sibling may already have moved into it. With siblings 2 and 4 renumbered to 1 and 2, if
        // 4 moves first it overwrites key 2, so sibling 2 must not delete that entry and only adds
        // key 1.
        if (parent.children.get(dictionaryId) == this) {
          parent.children.remove(dictionaryId);
        }

        parent.children.put(newId, this);
      }

      dictionaryId = newId;
    }

    public void intoHumanReadableString(Function<Integer, String> lookup, StringBuilder bob, String indent)
    {
      bob.append(indent).append(lookup.apply(dictionaryId)).append("(").append(weight).append(")");
      if (hasCatchAll) {
        bob.append("(").append(catchAllWeight).append(")");
      }
      bob.append("\n");
      for (Node node : getChildren()) {
        node.intoHumanReadableString(lookup, bob, indent + "  ");
      }
    }

    /**
     * Recursively checks that depths step by one, parent links match, no dead node is reachable,
     * and each map key equals its child's dictionaryId; any mismatch throws ISE.
     */
    public void verifyStructure(Node expectedParent, int expectedDepth)
    {
      if (depth != expectedDepth) {
        throw new ISE("Expected depth[%s], was [%s]", expectedDepth, depth);
      }

      if (parent != expectedParent) {
        throw new ISE("depth[%s]: parent[%s] is not expected[%s]", depth, parent, expectedParent);
      }

      if (dead) {
        throw new ISE("depth[%s]: somehow reached a dead node", depth);
      }

      for (Map.Entry<Integer, Node> entry : children.entrySet()) {
        Integer key = entry.getKey();
        Node child = entry.getValue();

        if (key != child.dictionaryId) {
          throw new ISE("depth[%s]: child[%s] actually had dictionaryId[%s]", depth, key, child.dictionaryId);
        }

        child.verifyStructure(this, depth + 1);
      }
    }

    /**
     * Clears the parent link so addChild accepts the node; the former parent's children map is not
     * touched.
     */
    void adoptChild(Node child)
    {
      child.parent = null;
      addChild(child);
    }

    private void removeChild(Node node)
    {
      if (node.parent != this) {
        throw new IAE("The child doesn't claim me as their parent.");
      }
      Node removedNode = children.remove(node.dictionaryId);
      if (removedNode != node) {
        throw new IAE(
            "Asked to remove a child[%s][%s] that wasn't my own. node[%s][%s].  childIds[%s]",
            removedNode, removedNode == null ? "null" : removedNode.dictionaryId, node, node.dictionaryId,
            children.keySet()
        );
      }
      node.parent = null;
    }

    /**
     * Requires this node to have a valid depth, then sets each descendant's depth to its parent's
     * plus one with a depth-first walk.
     */
    private void fixDepth()
    {
      if (depth == -1) {
        throw new ISE("Asked to fix depth starting from a node with an invalid depth.");
      }

      ArrayDeque<Node> toVisit = new ArrayDeque<>();
      toVisit.push(this);

      while (!toVisit.isEmpty()) {
        Node curr = toVisit.pop();

        for (Node child : curr.getChildren()) {
          child.depth = curr.depth + 1;
          toVisit.push(child);
        }
      }
    }
  }


  /**
   * birth carries a new node, old carries an existing one, and none carries a null node when the
   * weight went to a catch-all.
   */
  public static class UpsertResponse
  {
    public static UpsertResponse birth(Node node)
    {
      return new UpsertResponse(true, node);
    }

    public static UpsertResponse old(Node node)
    {
      return new UpsertResponse(false, node);
    }

    public static UpsertResponse none()
    {
      return new UpsertResponse(false, null);
    }

    private final boolean isNew;
    private final Node node;

    private UpsertResponse(boolean isNew, Node node)
    {
      this.isNew = isNew;
      this.node = node;
    }

    public boolean isNew()
    {
      return isNew;
    }

    public Node getNode()
    {
      return node;
    }
  }

  /**
   * Marks nodes dead down to the target, then drops all dead nodes from the list, including any
   * left by earlier merges, and renumbers the dictionary; that is why the dirty flag can be
   * cleared.
   */
  public void pruneTo(int pruneTarget)
  {
    final int dictionarySize = dictionary.size();

    pruneNodes(nodes, pruneTarget, config.getPruneDepth());

    BitSet idsUsed = cleanNodes(nodes, dictionarySize);

    cleanDictionary(dictionarySize, idsUsed);
    dirtyFlag = false;
  }

  /**
   * Compacts the dictionary to the used ids, keeping their order, then rewrites each node's id and
   * rebuilds the inverted map. For example, [a, b, c, d, e] with ids {0, 2, 3} in use: 0 stays, 2
   * and 3 become 1 and 2, and the list ends as [a, c, d].
   */
  private void cleanDictionary(int dictionarySize, BitSet idsUsed)
  {
    int emptyDictionaryIndex = idsUsed.nextClearBit(0);
    if (emptyDictionaryIndex >= dictionarySize) {
      // There are no bad words in the dictionary
      return;
    }

    int[] dictionaryConversions = new int[dictionarySize];
    int i = 0;
    for (; i < emptyDictionaryIndex; i++) {
      dictionaryConversions[i] = i;
    }

    while (i < dictionarySize) {
      // i is an unused id at this point, so the search starts just past it.
      int goodIndex = idsUsed.nextSetBit(i + 1);
      if (goodIndex == -1) {
        // everything else is a bad word
        break;
      }

      i = goodIndex;
      int nextBadIndex = idsUsed.nextClearBit(i + 1);

      for (; i < nextBadIndex; i++) {
        dictionary.set(emptyDictionaryIndex, dictionary.get(i));
        dictionaryConversions[i] = emptyDictionaryIndex;
        emptyDictionaryIndex++;
      }
    }

    dictionary.subList(emptyDictionaryIndex, dictionarySize).clear();

    // Runs after cleanNodes, so only live nodes, whose ids are all in use, get renumbered.
    for (Node node : nodes) {
      node.updateDictionaryId(dictionaryConversions[node.dictionaryId]);
    }

    dictionaryInverted.clear();
    for (int j = 0; j < dictionary.size(); j++) {
      dictionaryInverted.put(dictionary.get(j), j);
    }
  }

  /**
   * Folds live nodes into their parents' catch-alls until the live count reaches pruneToTarget,
   * and never goes to nodes at or above pruneDepth. For example, 120 nodes with a target of 100
   * and 5 already dead leave 15 to prune.
   */
  static void pruneNodes(ArrayList<Node> nodes, int pruneToTarget, int pruneDepth)
  {
    int numToPrune = nodes.size() - pruneToTarget;

    // Dead nodes already count towards the prune target
    for (Node node : nodes) {
      if (node.dead) {
        --numToPrune;
      }
    }

    if (numToPrune <= 0) {
      return;
    }

    nodes.sort(PRUNING_COMPARATOR);

    // We have sorted the list as follows
    // non-dead nodes in increasing depth order, then decreasing weight
    // dead nodes, in increasing depth order, then decreasing weight
    // Walking from the end therefore prunes the deepest, lightest live nodes first
    // We never actually remove dead nodes here

    for (int i = nodes.size() - 1; i > 0; i--) {
      if (numToPrune <= 0) {
        return;
      }

      Node node = nodes.get(i);

      if (node.dead) {
        continue;
      }

      // Everything earlier in the sorted list is live and no deeper, so the walk ends here.
      if (node.depth <= pruneDepth) {
        return;
      }

      // A live node's children are one level deeper and sort after it, so they are folded before
      // the walk reaches it; the walk returns once the quota is met, before reaching any node
      // whose children remain.
      if (!node.children.isEmpty()) {
        throw new ISE("Should have no children by the time I get here");
      }

      // Every live non-root node has a parent, since the root is never in the list.
      node.parent.intoCatchAll(node);

      --numToPrune;
    }
  }

  /**
   * Removes dead nodes in place, keeps live ones in order, and returns the set of dictionary ids
   * the live nodes use. For example, [A, x, B, y, C] with x and y dead becomes [A, B, C]: B and C
   * are copied into the first dead slots and the tail is cut off.
   */
  @Nonnull
  static BitSet cleanNodes(ArrayList<Node> nodes, int dictionarySize)
  {
    BitSet newIdsUsed = new BitSet(dictionarySize);
    int smallestDeadIndex = -1;

    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      if (node.dead) {
        if (smallestDeadIndex == -1) {
          smallestDeadIndex = i;
        }
      } else {
        newIdsUsed.set(node.dictionaryId);

        if (smallestDeadIndex != -1) {
          nodes.set(smallestDeadIndex, node);
          ++smallestDeadIndex;
        }
      }
    }

    // -1 means no node was dead, and the list is left as is.
    if (smallestDeadIndex >= 0) {
      nodes.subList(smallestDeadIndex, nodes.size()).clear();
    }
    return newIdsUsed;
  }
}
