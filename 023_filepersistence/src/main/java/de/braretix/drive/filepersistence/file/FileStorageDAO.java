/*
 * Declares file storage keyed by StorageId: callers hand over content, or an existing path plus an
 * extension, and get back the identifier of the stored file.
 */
package de.braretix.drive.filepersistence.file;

import com.google.common.io.ByteSource;

import de.braretix.drive.common.file.model.StorageId;

public interface FileStorageDAO {
  ByteSource load(StorageId filename);

  String getUrl(StorageId storageId);

  StorageId store(String descriptor, ByteSource inputStream);

  void delete(StorageId filename);

  boolean isAvailable();

  StorageId moveExistingFile(String extension, String currentPath);

  StorageId copy(StorageId existingId, String extension);
}
