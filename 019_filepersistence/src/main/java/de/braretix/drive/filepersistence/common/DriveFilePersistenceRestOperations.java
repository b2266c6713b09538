package de.braretix.drive.filepersistence.common;

import org.springframework.web.client.RestOperations;

/**
 * Marker interface for the RestOperation to StorageServer used by DriveServer.
 */
public interface DriveFilePersistenceRestOperations extends RestOperations {

}
