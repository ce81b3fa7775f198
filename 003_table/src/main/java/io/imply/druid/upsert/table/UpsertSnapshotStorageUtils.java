package io.imply.druid.upsert.table;

import java.net.URI;

public class UpsertSnapshotStorageUtils
{
  /**
   * The location of the child named name under base: appendToUri(file:/snapshots, "compacted") is
   * file:/snapshots/compacted.
   */
  public static URI appendToUri(URI base, String name)
  {
    final String path = base.toString();
    // A slash is added only when base lacks one, so "file:/a/" and "file:/a" both give
    // "file:/a/name". The name is not escaped.
    return URI.create(path.endsWith("/") ? path + name : path + "/" + name);
  }
}
