/*
 * Builds PathTree aggregates on the heap only: factorize pairs a dimension selector on the path
 * column with a value selector on the weight column and hands both, with the prefixes and config,
 * to a PathTreeAggregator. Partial results meet in combine, which accepts each side either as a
 * PathTree or as its jsonified Map form through deserialize. The buffered form and the combining
 * factory both throw, so combine is the only merge route. All config limits go into the cache key,
 * so queries that differ only in pruning or depth settings are cached apart.
 */
package io.imply.druid.paths;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.druid.java.util.common.IAE;
import org.apache.druid.java.util.common.UOE;
import org.apache.druid.query.aggregation.Aggregator;
import org.apache.druid.query.aggregation.AggregatorFactory;
import org.apache.druid.query.aggregation.BufferAggregator;
import org.apache.druid.query.cache.CacheKeyBuilder;
import org.apache.druid.query.dimension.DefaultDimensionSpec;
import org.apache.druid.segment.ColumnSelectorFactory;
import org.apache.druid.segment.column.ColumnType;

/**
 * Builds a PathTree from a multi-value column of frames, each row weighted by a long column. Only
 * rows whose frames, from the config's startIndex, begin with one of the prefixes are added; with
 * no prefixes every row is.
 */
public class PathTreeAggregatorFactory extends AggregatorFactory
{
  public static final String TYPE_NAME = "pathTree";
  public static final ColumnType TYPE = ColumnType.ofComplex(TYPE_NAME);

  private final String name;
  private final String pathColumn;
  private final String weightColumn;
  @Nullable
  private final List<List<String>> prefixes;
  private final PathTreeConfig config;

  @JsonCreator
  public PathTreeAggregatorFactory(
      @JsonProperty("name") String name,
      @JsonProperty("pathColumn") String pathColumn,
      @JsonProperty("weightColumn") String weightColumn,
      @JsonProperty("prefixes") @Nullable List<List<String>> prefixes,
      @JsonProperty("config") @Nullable PathTreeConfig config
  )
  {
    this.name = name;
    this.pathColumn = pathColumn;
    this.weightColumn = weightColumn;
    this.prefixes = prefixes;
    // A missing config becomes PathTreeConfig.empty(), so getConfig and getCacheKey never meet
    // null.
    this.config = config == null ? PathTreeConfig.empty() : config;
  }

  @Override
  public Aggregator factorize(ColumnSelectorFactory metricFactory)
  {
    // Each prefix list becomes a String[] for the aggregator; null prefixes stay null, which lets
    // every row in.
    return new PathTreeAggregator(
        metricFactory.makeDimensionSelector(DefaultDimensionSpec.of(pathColumn)),
        metricFactory.makeColumnValueSelector(weightColumn),
        prefixes == null ? null : prefixes.stream().map(p -> p.toArray(new String[0])).collect(Collectors.toList()),
        config
    );
  }

  @Override
  public BufferAggregator factorizeBuffered(ColumnSelectorFactory metricFactory)
  {
    // No buffer layout exists, so only heap aggregation through factorize works.
    throw new UOE("The [%s] aggregator has no buffer form.", TYPE_NAME);
  }

  @Override
  public Comparator getComparator()
  {
    // Orders trees by the weight of their root; the cast means both values must already be
    // PathTree objects, not their Map form.
    return Comparator.comparingLong(tree -> ((PathTree) tree).getRoot().getWeight());
  }

  @Override
  public Object combine(@Nullable Object lhs, @Nullable Object rhs)
  {
    // A null side yields the other side unchanged, so two nulls give null.
    if (lhs == null) {
      return rhs;
    }
    if (rhs == null) {
      return lhs;
    }
    // The right side is merged into the left tree's deepClone rather than into the left tree
    // itself, so the left input is not changed by combining.
    return ((PathTree) deserialize(lhs)).deepClone().mergeIn(deserialize(rhs));
  }

  @Override
  public AggregatorFactory getCombiningFactory()
  {
    throw new UOE("The [%s] aggregator combines only through combine().", TYPE_NAME);
  }

  @Override
  public Object deserialize(Object object)
  {
    if (object instanceof PathTree) {
      return object;
    }
    if (object instanceof Map) {
      return PathTree.fromJsonifiedObject((Map<String, Object>) object);
    }
    // Anything other than a PathTree or a Map, including null, ends here; a null value shows as
    // null in the message.
    throw new IAE("Cannot deserialize a PathTree from [%s]", object == null ? null : object.getClass());
  }

  @Override
  public Object finalizeComputation(@Nullable Object object)
  {
    return object;
  }

  @Override
  @JsonProperty
  public String getName()
  {
    return name;
  }

  @JsonProperty
  public String getPathColumn()
  {
    return pathColumn;
  }

  @JsonProperty
  public String getWeightColumn()
  {
    return weightColumn;
  }

  @JsonProperty
  @Nullable
  public List<List<String>> getPrefixes()
  {
    return prefixes;
  }

  @JsonProperty
  public PathTreeConfig getConfig()
  {
    return config;
  }

  @Override
  public List<String> requiredFields()
  {
    return Arrays.asList(pathColumn, weightColumn);
  }

  @Override
  public ColumnType getIntermediateType()
  {
    return TYPE;
  }

  @Override
  public ColumnType getResultType()
  {
    return TYPE;
  }

  @Override
  public int getMaxIntermediateSize()
  {
    return 1;
  }

  @Override
  public AggregatorFactory withName(String newName)
  {
    // Only the output name changes; columns, prefixes and config carry over as they are.
    return new PathTreeAggregatorFactory(newName, pathColumn, weightColumn, prefixes, config);
  }

  @Override
  public byte[] getCacheKey()
  {
    // prefixes and the nullable maxDepth and pruneLimit go through String.valueOf, so an unset
    // value is keyed as the text "null" and stays apart from any number; the int fields use their
    // resolved defaults. The output name is not part of the key.
    return new CacheKeyBuilder((byte) 0x50)
        .appendString(pathColumn)
        .appendString(weightColumn)
        .appendString(String.valueOf(prefixes))
        .appendInt(config.getStartIndex())
        .appendString(String.valueOf(config.getMaxDepth()))
        .appendInt(config.getMaxNodesInMemory())
        .appendInt(config.getPruneDepth())
        .appendString(String.valueOf(config.getPruneLimit()))
        .appendInt(config.getPruneTarget())
        .build();
  }
}
