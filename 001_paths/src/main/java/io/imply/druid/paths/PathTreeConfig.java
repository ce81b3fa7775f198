/*
 * Carries six optional limits exactly as given in JSON, leaving them null when absent. The getters
 * resolve defaults: startIndex and pruneDepth fall back to 0, maxNodesInMemory to
 * Integer.MAX_VALUE, and pruneTarget to pruneLimit and then to Integer.MAX_VALUE. maxDepth and
 * pruneLimit stay nullable and are tested through outsideDepth and abovePruneLimit, where null
 * means no limit. Since serialization goes through the annotated getters, the defaulted fields are
 * always written, while NON_NULL leaves out only an unset maxDepth or pruneLimit.
 */
package io.imply.druid.paths;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nullable;

/**
 * Limits of a PathTree: frames skipped before the tree starts, the deepest level kept, the most
 * nodes held, and when and how far the tree is pruned into catch-alls.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PathTreeConfig
{
  /**
   * A plain ObjectMapper used only by fromObject to turn a generic value, such as a Map, into a
   * config.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static PathTreeConfig empty()
  {
    return new PathTreeConfig(null, null, null, null, null, null);
  }

  public static PathTreeConfig fromObject(Object obj)
  {
    // A null object yields the all-defaults config instead of failing.
    return obj == null ? empty() : MAPPER.convertValue(obj, PathTreeConfig.class);
  }

  private final Integer startIndex;
  private final Integer maxDepth;
  private final Integer maxNodesInMemory;
  private final Integer pruneDepth;
  private final Integer pruneLimit;
  private final Integer pruneTarget;

  @JsonCreator
  public PathTreeConfig(
      @JsonProperty("startIndex") @Nullable Integer startIndex,
      @JsonProperty("maxDepth") @Nullable Integer maxDepth,
      @JsonProperty("maxNodesInMemory") @Nullable Integer maxNodesInMemory,
      @JsonProperty("pruneDepth") @Nullable Integer pruneDepth,
      @JsonProperty("pruneLimit") @Nullable Integer pruneLimit,
      @JsonProperty("pruneTarget") @Nullable Integer pruneTarget
  )
  {
    this.startIndex = startIndex;
    this.maxDepth = maxDepth;
    this.maxNodesInMemory = maxNodesInMemory;
    this.pruneDepth = pruneDepth;
    this.pruneLimit = pruneLimit;
    this.pruneTarget = pruneTarget;
  }

  @JsonProperty("startIndex")
  public int getStartIndex()
  {
    return startIndex == null ? 0 : startIndex;
  }

  @JsonProperty("maxDepth")
  @Nullable
  public Integer getMaxDepth()
  {
    return maxDepth;
  }

  /**
   * Depth 0 is the first frame at startIndex. With maxDepth 2, depths 0 and 1 are kept.
   */
  public boolean outsideDepth(int depth)
  {
    // With maxDepth 2, depth 1 gives false and depth 2 gives true; with no maxDepth every depth is
    // inside.
    return maxDepth != null && depth >= maxDepth;
  }

  @JsonProperty("maxNodesInMemory")
  public int getMaxNodesInMemory()
  {
    return maxNodesInMemory == null ? Integer.MAX_VALUE : maxNodesInMemory;
  }

  @JsonProperty("pruneDepth")
  public int getPruneDepth()
  {
    return pruneDepth == null ? 0 : pruneDepth;
  }

  @JsonProperty("pruneLimit")
  @Nullable
  public Integer getPruneLimit()
  {
    return pruneLimit;
  }

  /**
   * Without a pruneLimit the tree is never pruned.
   */
  public boolean abovePruneLimit(int numNodes)
  {
    // The test is strictly greater: with pruneLimit 2, two nodes give false and three give true.
    return pruneLimit != null && numNodes > pruneLimit;
  }

  @JsonProperty("pruneTarget")
  public int getPruneTarget()
  {
    // With pruneLimit 5 and no pruneTarget the target is 5; an explicit pruneTarget wins even when
    // it exceeds pruneLimit.
    if (pruneTarget != null) {
      return pruneTarget;
    }
    return pruneLimit == null ? Integer.MAX_VALUE : pruneLimit;
  }
}
