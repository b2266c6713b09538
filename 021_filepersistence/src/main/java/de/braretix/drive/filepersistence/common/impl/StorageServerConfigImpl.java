/*
 * Holds the storage upload endpoint and the storage server URL, which Spring injects from the
 * properties just.drive.storage.uploadEndpointUrl and just.drive.storage.url. The getters return
 * them unchanged, and the bean is registered under StorageServerConfig.NAME.
 */
package de.braretix.drive.filepersistence.common.impl;

import de.braretix.drive.filepersistence.common.StorageServerConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Implementation of {@link StorageServerConfig}. */
@Service(StorageServerConfig.NAME)
public class StorageServerConfigImpl implements StorageServerConfig {

    private final String _storageServerUploadService;

    private final String _storageServerUrl;

    /**
     * DI constructor.
     *
     * @param storageServerUploadService
     *            storageServerUploadService
     * @param storageServerUrl
     *            storageServerUrl
     */
    @Autowired
    public StorageServerConfigImpl(@Value("${just.drive.storage.uploadEndpointUrl}") final String storageServerUploadService,
                                   @Value("${just.drive.storage.url}") final String storageServerUrl) {
        // Both values are stored exactly as configured, without trimming or adding a separator, so
        // any code that joins them with paths depends on their configured form.
        _storageServerUploadService = storageServerUploadService;
        _storageServerUrl = storageServerUrl;
    }

    @Override
    public String getStorageServerUploadService() {
        return _storageServerUploadService;
    }

    @Override
    public String getStorageServerUrl() {
        return _storageServerUrl;
    }

}
