package de.braretix.drive.filepersistence.file;

import com.google.common.io.ByteSource;

import de.braretix.drive.common.file.model.StorageId;

/**
 * Utility methods to store files on the file system.
 */
public interface FileStorageDAO {

    /**
     * Loads a file from the file system.
     * @param filename
     * the file name to be loaded
     *
     * @return the file
     */
    ByteSource load(StorageId filename);

    /**
     * Returns a URL for the file stored in the file system.
     *
     * @param storageId
     * the ID of a file stored in the file system
     * @return the URL
     */
    String getUrl(StorageId storageId);

    /**
     * Stores a file in the file system.
     *
     * @param extension
     * the extension to be used for the file
     *
     * @param file
     * the file content to be stored
     *
     * @return the final file name of the stored file
     */
    StorageId store(String extension, ByteSource file);

    /**
     * Removes a file from the file system.
     * @param filename
     * the file name (from {@link #store(String, ByteSource)} to be removed
     */
    void delete(StorageId filename);

    /**
     * @return true if the file system is basically available, otherwise false
     */
    boolean isAvailable();

    /**
     * Moves an existing file to the location of stored files.
     * @param fileExtension the extension of the file
     * @param currentPath current path and name of the file to be moved
     *
     * @return the final id of the stored file
     */
    StorageId moveExistingFile(String fileExtension, String currentPath);
}
