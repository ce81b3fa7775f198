/*
 * Stand-in for the host's storage interface, which Apache Druid lacks: only the member the
 * project calls.
 */
package org.apache.druid.storage;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Writes files to deep storage.
 */
public interface StorageCRUD
{
  /**
   * Stores the file's content at the location.
   */
  void write(URI location, File file) throws IOException;
}
