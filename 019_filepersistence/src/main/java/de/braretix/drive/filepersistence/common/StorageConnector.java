package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface to "connect" to the storage. Raw data (e.g. a byte array) is passed or returned.
 *
 */
@ParametersAreNonnullByDefault
public interface StorageConnector {

    /**
     * Loads the contents of a file from the storage server and returns a ByteSource which will return
     * the file content.
     * 
     * If no file can be found, an exception will be thrown.
     * 
     * @param fullPath path of the file (including filename)
     * @return content as stream
     */
    @Nonnull
    ByteSource load(final String fullPath);

    /**
     * Gets the public URL to load the given file, e.g. to display an image inline in an web page.
     * 
     * This does not guarantee that the file exists.
     * 
     * @param fullPath path of a file on the storage server
     * @return url to access the file directly via http(s)
     */
    @Nonnull
    String getUrl(final String fullPath);

    /**
     * Stores a file with the given contents in the storage server.
     * 
     * @param path base path of the file, without filename
     * @param filename filename
     * @param source source for the file contents
     */
    void store(final String path, final String filename, final ByteSource source);

    /**
     * Moves a file from a staging (temporary) path to a local path.
     * 
     * @param src src file subpath
     * @param dest dest file subpath
     */
    void move(final String src, final String dest);

    /**
     * Deletes a file identified by the arguments.
     * 
     * @param filePath path of the file, <tt>null</tt> or the empty string if not available
     * @param filename filename, never empty
     */
    void delete(final String filePath, final String filename);
    
    /**
     * Pings the storage server.
     * 
     * @throws RuntimeException if ping fails
     */
    void ping();
    
}
