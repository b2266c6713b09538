package de.braretix.drive.filepersistence.common.impl;

import de.braretix.drive.filepersistence.common.StorageServerConfig;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The configuration for the storage server. Can be configured using spring using
 * the configuration properties
 * <code>just.drive.storage.uploadEndpointUrl</code> and
 * <code>just.drive.storage.url</code>.
 */
@Service(StorageServerConfig.NAME)
@ParametersAreNonnullByDefault
public class StorageServerConfigImpl implements StorageServerConfig {

  /**
   * Constructor required by Spring Boot, sets the values specified above from the
   * spring application properties.
   * 
   * @param storageServerUploadService
   *          The URL to a storage server
   * @param storageServerUrl
   *          The base URL of the storage server.
   */
  @Autowired
  public StorageServerConfigImpl(
      @Value("${just.drive.storage.uploadEndpointUrl}") final String storageServerUploadService,
      @Value("${just.drive.storage.url}") final String storageServerUrl) {
    _storageServerUploadService = storageServerUploadService;
    _storageServerUrl = storageServerUrl;
  }

  private final String _storageServerUploadService;
  private final String _storageServerUrl;

  @Override
  @Nonnull
  public String getStorageServerUploadService() {
    return _storageServerUploadService;
  }

  @Override
  @Nonnull
  public String getStorageServerUrl() {
    return _storageServerUrl;
  }

}
