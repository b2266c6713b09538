package de.braretix.drive.filepersistence.common;

import com.google.common.io.ByteSource;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Abstracts the mechanism how the image storage is implemented. Use only
 * directly if absolutely necessary, typically the {@link StorageSupport} should
 * suffice.
 */
@ParametersAreNonnullByDefault
public interface StorageConnector {
  /**
   * @param path
   *          The path where the file is stored.
   * @return The byte source of the file.
   */
  @Nonnull
  ByteSource load(String path);

  /**
   * @param path
   *          The path where the file is stored.
   * @return The URL of the file.
   */
  @Nonnull
  String getUrl(String path);

  /**
   * Stores the data for the given path.
   * 
   * @param path
   *          The path where to store the file.
   * @param filename
   *          The filename to store the file under.
   * @param source
   *          The bytes to store.
   * @throws FilePersistenceException
   *           When the file could not be saved at the requested path.
   */
  void store(String path, String filename, ByteSource source);

  /**
   * Moves the file specified by the first parameter to the second parameter.
   * 
   * @param srcPath
   *          The path to take data from.
   * @param destPath
   *          The target path to store the data.
   * @throws FilePersistenceException
   *           When the file could not be moved.
   */
  void move(String srcPath, String destPath);

  /**
   * Deletes the data for the given path by moving it to the trash.
   * 
   * @param path
   *          The path to take data from.
   * @param destFileName
   *          The filename of the removed file.
   * @throws FilePersistenceException
   *           When the file could not be deleted at the requested path.
   */
  void delete(String path, String destFileName);

  /**
   * Checks the availability of the connection to the storage server. Note that
   * isAvailable can return true while other actions still fail.
   * 
   * @return true if the storage server is available
   */
  boolean isAvailable();
}
