/*
 * Stand-in for a deep storage: a StorageCRUD on the local file system, for the example and tests.
 */
package org.apache.druid.storage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies each file to the path of its file: URI, creating the folders on the way.
 */
public class LocalFileStorageCRUD implements StorageCRUD
{
  @Override
  public void write(URI location, File file) throws IOException
  {
    final Path target = Path.of(location);
    Files.createDirectories(target.getParent());
    Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
  }
}
