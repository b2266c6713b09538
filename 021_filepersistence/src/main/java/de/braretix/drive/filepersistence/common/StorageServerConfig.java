package de.braretix.drive.filepersistence.common;

/**
 * Contains information about required server and services for storing and retrieving stored
 * documents and files.
 */
public interface StorageServerConfig {

    /** spring name for this bean. */
    String NAME = "storageServerConfig";

    /** @return the upload service url productive system */
    String getStorageServerUploadService();

    /** @return the storage server url of the productive system */
    String getStorageServerUrl();
}
