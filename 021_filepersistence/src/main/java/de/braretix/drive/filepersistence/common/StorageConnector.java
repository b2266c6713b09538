package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

/**
 * Contains the basic means that are needed to connect to the storage server.
 */
public interface StorageConnector {

    /**
     * Returns a {@link ByteSource} for the stored document with the given identifier.
     *
     * @param docIdentifier
     *            the identifier of the stored field
     * @return the stored content as {@link ByteSource}
     */
    ByteSource load(String docIdentifier);

    /**
     * Returns the url to access the stored document defined by the given identifier.
     *
     * @param docIdentifier
     *            the identifier of the stored field
     * @return the url to access the stored document
     */
    String getUrl(String docIdentifier);

    /**
     * Stores the given document in the document storage.
     *
     * @param identifier
     *            the identifier of the document to save
     * @param filename
     *            the filename of the document to save
     * @param content
     *            the content of the document to save
     */
    void store(final String identifier, final String filename, final ByteSource content);

    /**
     * Moves an existing file from within the storage to a new path.
     *
     * @param srcPath
     *            the identifier of the source document
     * @param destPath
     *            the identifier of the target document
     */
    void move(final String srcPath, final String destPath);

    /**
     * Deletes an existing document in the document storage.
     *
     * @param path
     *            the path to the file that should be deleted in the storage system
     * @param filename
     *            the filename of the file that should be deleted in the storage system
     */
    void delete(final String path, final String filename);

    /**
     * Tests whether the storage server is available.
     *
     * @return {@code true} if the storage server is available, {@code false} otherwise
     */
    boolean isAvailable();
}
