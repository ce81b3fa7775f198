package io.imply.druid.paths;

import java.util.BitSet;
import java.util.List;

/**
 * A tree whose nodes hold ids of a dictionary kept outside it. idsUsed marks the ids that its
 * nodes use.
 */
public class DictionaryPathTree
{
  private final List<String> dictionary;
  private final BitSet idsUsed;
  private final PathTree.Node root;

  public DictionaryPathTree(List<String> dictionary, BitSet idsUsed, PathTree.Node root)
  {
    this.dictionary = dictionary;
    // The set is returned itself, not a copy, so changing the result changes what this tree
    // reports as used.
    this.idsUsed = idsUsed;
    this.root = root;
  }

  public BitSet getIdsUsed()
  {
    return idsUsed;
  }

  /**
   * Ids index the dictionary list directly; an id outside its range throws from List.get.
   */
  public String dictionaryLookup(int id)
  {
    return dictionary.get(id);
  }

  public PathTree.Node getRoot()
  {
    return root;
  }
}
