/*
 * Declares storage operations addressed by a BasePath plus filename. Store, move and copy return a
 * String, which the shown implementation fills with the newly generated filename the caller must
 * keep.
 */
package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

import de.braretix.drive.filepersistence.common.model.BasePath;

public interface StorageSupport {

  ByteSource load(BasePath path, String filename);

  String getUrl(BasePath path, String filename);

  String store(BasePath basePath, String extension, ByteSource inputStream);

  void delete(BasePath basePath, String filename);

  String moveExistingFile(BasePath basePath, String extension, String currentPath);

  String copyExistingFile(BasePath basePath, String extension, String existingFilename);

  boolean isAvailable();
}
