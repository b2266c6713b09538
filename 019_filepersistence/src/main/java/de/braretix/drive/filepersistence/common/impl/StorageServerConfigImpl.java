/*
 * Holds the storage server settings, read once from Spring properties at construction: the
 * endpoint that receives action requests, the URL prefix used to load files and build their URLs,
 * and whether deletions go to the trash.
 */
package de.braretix.drive.filepersistence.common.impl;

import de.braretix.drive.filepersistence.common.StorageServerConfig;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * StorageServerConfig service implementation. 
 */
@Service("storageServerConfig")
@ParametersAreNonnullByDefault
public class StorageServerConfigImpl implements StorageServerConfig {
    /**
     * Target of every multipart POST that StorageServerConnectorImpl sends, including ping.
     */
    private final String _storageServerUploadService;
    /**
     * Prefix prepended to file paths when loading or building URLs; if it starts with "http",
     * loads go over HTTP, otherwise it is used as a local file system path.
     */
    private final String _storageServerUrl;
    /**
     * Defaults to true when the property is absent, so deletes use the trash action unless it is
     * explicitly turned off.
     */
    private final boolean _trashFiles;

    @Autowired
    public StorageServerConfigImpl(@Value("${just.drive.storage.uploadEndpointUrl}") String storageServerUploadService,
                                   @Value("${just.drive.storage.url}") String storageServerUrl,
                                   @Value("${just.drive.storage.trash:true}") boolean trashFiles) {
        super();
        this._storageServerUploadService = storageServerUploadService;
        this._storageServerUrl = storageServerUrl;
        this._trashFiles = trashFiles;
    }

    @Override
    public String getStorageServerUploadService() {
        return _storageServerUploadService;
    }

    @Override
    public String getStorageServerUrl() {
        return _storageServerUrl;
    }

    @Override
    public boolean trashFiles() {
        return _trashFiles;
    }
}
