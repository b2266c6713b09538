package de.braretix.drive.filepersistence.file;

import com.google.common.io.ByteSource;

import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * All parameters are non-null by default, and every value-returning method is marked non-null, so
 * null never signals a missing file. Connection failures arrive as the unchecked
 * FilePersistenceConnectionException, which the compiler never forces callers to catch. Callers
 * that must keep working during a storage outage have to catch it themselves.
 */
@ParametersAreNonnullByDefault
public interface FileStorageDAO {

  /**
   * <p>
   * Load the content of the given file.
   * </p>
   * 
   * @param pStorageId the ID of the file.
   * @return an openable byte stream for the file's content.
   * @throws FilePersistenceConnectionException if using the underlying connection fails.
   */
  @Nonnull
  ByteSource load(StorageId pStorageId);

  /**
   * 
   * <p>
   * Retrieves the url of the file for the remote server.
   * </p>
   * 
   * @param pStorageId the storageId of the file.
   * @return the url of the file.
   */
  @Nonnull
  String getUrl(StorageId pStorageId);

  /**
   * <p>
   * Store the content loaded from the given byte source.
   * </p>
   * 
   * @param pName the name of the file.
   * @param pFileContent a byte source for the content.
   * @return the storage ID for the stored element.
   * @throws FilePersistenceConnectionException if using the underlying connection fails.
   */
  @Nonnull
  StorageId store(String pName, ByteSource pFileContent);

  /**
   * <p>
   * Delete the given storage element.
   * </p>
   * 
   * @param pStorageId the storage ID of the element to delete.
   */
  void delete(StorageId pStorageId);

  /**
   * <p>
   * Checks if the storage server is available.
   * </p>
   * 
   * @return <code>true</code> if the storage server is available.
   */
  boolean isAvailable();

  /**
   * 
   * <p>
   * Moves the existing file to the new name.
   * </p>
   * 
   * @param pOldName the old name of the file.
   * @param pNewName the new name of the file.
   * @return the StorageId of the moved file.
   */
  @Nonnull
  StorageId moveExistingFile(String pOldName, String pNewName);
}
