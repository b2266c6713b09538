/*
 * Declares raw path-based operations on a storage backend: lazy loading, URL building, storing,
 * moving, copying, deleting and an availability check.
 */
package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

public interface StorageConnector {

  ByteSource load(String path);

  String getUrl(String path);

  void store(String path, String filename, ByteSource inputStream);

  void move(String srcPath, String destPath);

  void delete(String path, String filename);

  void copy(String srcPath, String destPath);

  boolean isAvailable();
}
