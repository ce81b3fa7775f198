/*
 * Holds a PathTree flattened into arrays for JSON, together with the dictionary the node entries
 * refer to and the tree's config. Per-node arrays are indexed by node: dictionaryValues points
 * each node into the dictionary, nodeWeights and catchAllWeights carry its weights, and
 * numChildren its child count, while childrenIds and roots are separate flat arrays of node ids.
 * Jackson builds it through the annotated constructor and writes it through the annotated getters.
 */
package io.imply.druid.paths;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a PathTree: one entry per node in each of the node arrays, the children of all
 * nodes in one flat array, and the ids of the top-level nodes.
 */
public class PathTreeWireRepresentation
{
  private final ArrayList<String> dictionary;
  private final int[] dictionaryValues;
  private final long[] nodeWeights;
  private final long[] catchAllWeights;
  private final int[] numChildren;
  private final int[] childrenIds;
  private final int[] roots;
  private final PathTreeConfig config;

  @JsonCreator
  public PathTreeWireRepresentation(
      @JsonProperty("dictionary") List<String> dictionary,
      @JsonProperty("dictionaryValues") int[] dictionaryValues,
      @JsonProperty("nodeWeights") long[] nodeWeights,
      @JsonProperty("catchAllWeights") long[] catchAllWeights,
      @JsonProperty("numChildren") int[] numChildren,
      @JsonProperty("childrenIds") int[] childrenIds,
      @JsonProperty("roots") int[] roots,
      @JsonProperty("config") PathTreeConfig config
  )
  {
    // The dictionary is copied into a new ArrayList, so later changes to the caller's list do not
    // reach it; the arrays are stored as given, not copied.
    this.dictionary = new ArrayList<>(dictionary);
    this.dictionaryValues = dictionaryValues;
    this.nodeWeights = nodeWeights;
    this.catchAllWeights = catchAllWeights;
    this.numChildren = numChildren;
    this.childrenIds = childrenIds;
    this.roots = roots;
    this.config = config;
  }

  /**
   * Returns the internal list itself, so a caller that changes it changes this object.
   */
  @JsonProperty
  public ArrayList<String> getDictionary()
  {
    return dictionary;
  }

  /**
   * Like the other array getters, this returns the stored array itself rather than a copy.
   */
  @JsonProperty
  public int[] getDictionaryValues()
  {
    return dictionaryValues;
  }

  @JsonProperty
  public long[] getNodeWeights()
  {
    return nodeWeights;
  }

  @JsonProperty
  public long[] getCatchAllWeights()
  {
    return catchAllWeights;
  }

  @JsonProperty
  public int[] getNumChildren()
  {
    return numChildren;
  }

  @JsonProperty
  public int[] getChildrenIds()
  {
    return childrenIds;
  }

  @JsonProperty
  public int[] getRoots()
  {
    return roots;
  }

  @JsonProperty
  public PathTreeConfig getConfig()
  {
    return config;
  }
}
