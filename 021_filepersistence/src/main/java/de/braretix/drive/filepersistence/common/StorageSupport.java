package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

import de.braretix.drive.filepersistence.common.model.BasePath;

/** Gives information about the general storage support. */
public interface StorageSupport {

    /**
     * Returns a stream for the given file.
     *
     * @param basePath
     *            the path in the storage where the file requested can be found
     * @param filename
     *            the name of the file requested
     * @return the stored content as stream
     */
    ByteSource load(BasePath basePath, String filename);

    /**
     * Returns the url to access the file which is stored at the given path and filename.
     *
     * @param basePath
     *            the path in the storage where the file requested can be found
     * @param filename
     *            the name of the file requested
     * @return the url to access the file
     */
    String getUrl(BasePath basePath, String filename);

    /**
     * Stores the given file in the document storage under a newly generated filename.
     *
     * @param basePath
     *            the path of the file to save
     * @param extension
     *            file extension used to generate the filename for the storage system
     * @param content
     *            the content to store as stream
     * @return the generated filename of the saved file
     */
    String store(BasePath basePath, String extension, ByteSource content);

    /**
     * Deletes an existing file in the document storage.
     *
     * @param basePath
     *            the path of the file that should be deleted in the storage system
     * @param filename
     *            the filename of the file that should be deleted in the storage system
     */
    void delete(BasePath basePath, String filename);

    /**
     * Moves an existing file from within the storage to a new location under a newly generated
     * filename.
     *
     * @param basePath
     *            the base path of the new location
     * @param fileExtension
     *            file extension used to generate the filename for the storage System.
     * @param relativePath
     *            current path and filename of the file that should be moved
     * @return a reference to the created document in the storage system
     */
    String moveExistingFile(BasePath basePath, String fileExtension, String relativePath);

    /**
     * Checks if the service is available or not.
     *
     * @return boolean if service is available or not
     */
    boolean isAvailable();
}
