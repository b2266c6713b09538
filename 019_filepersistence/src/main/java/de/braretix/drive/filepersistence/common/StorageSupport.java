package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

import de.braretix.drive.filepersistence.common.model.BasePath;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * File storage support for users.
 *
 */
@ParametersAreNonnullByDefault
public interface StorageSupport {

    /**
     * Loads a file from the storage server.
     * 
     * @param basePath base path
     * @param filename filename 
     * @return ByteSource containing the file data (or failing at retrieval)
     */
    @Nonnull
    ByteSource load(BasePath basePath, String filename);
    
    /**
     * 
     * Gets the URL of a given file on the storage server. Might not exist and thus return a 404.
     * 
     * @param basePath base path
     * @param filename filename
     * @return url of the file
     */
    @Nonnull
    String getUrl(BasePath basePath, String filename);
    
    /**
     * Stores some data on the storage server. Returns a generated filename. 
     * 
     * @param basePath base path
     * @param extension extension of the generated filename, e.g. "png", can be empty
     * @param fileSource ByteSource with the file content
     * @return a generated filename
     */
    @Nonnull
    String store(BasePath basePath, final String extension, final ByteSource fileSource);
    
    /**
     * Moves a file from a staging (temporary) path to a local path.
     * 
     * Use this method when you have a file to persist and you can only access it via a relative path.
     * 
     * @param basePath base path
     * @param extension extension of the generated filename, e.g. "png", can be empty
     * @param relativePath path of the file relative to the "staging" path, without leading "/staging"
     * @return a generated filename for the file
     */
    @Nonnull
    String moveExistingFile(final BasePath basePath, final String extension, final String relativePath);
    
    /**
     * Deletes a file identified by the arguments.
     * 
     * @param basePath base path
     * @param filename filename
     */
    void delete(final BasePath basePath, final String filename);
    
    /**
     * Ping to store a service.
     * 
     * @return <tt>true</tt> if the storage can be used, <tt>false</tt> otherwise.
     */
    boolean isAvailable();
    
}
