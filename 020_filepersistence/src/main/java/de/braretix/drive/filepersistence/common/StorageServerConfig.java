package de.braretix.drive.filepersistence.common;

import javax.annotation.Nonnull;

/**
 * Abstracts the mechansim how the storage server configuration is provided.
 */
public interface StorageServerConfig {

  /**
   * Used as Spring Bean name
   */
  String NAME = "storageServerConfig";

  /**
   * The URL of the storage server upload service.
   */
  @Nonnull
  String getStorageServerUploadService();

  /**
   * The base URL of the storage server.
   */
  @Nonnull
  String getStorageServerUrl();

}
