/*
 * Read-only storage server settings: server URL, upload service, and the trashFiles flag.
 */
package de.braretix.drive.filepersistence.common;

import javax.annotation.Nonnull;

public interface StorageServerConfig {

  String NAME = "storageServerConfig";

  @Nonnull
  String getStorageServerUrl();

  @Nonnull
  String getStorageServerUploadService();

  boolean trashFiles();

}
