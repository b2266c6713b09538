/*
 * Binds every StorageId operation to BasePath.DRIVE and delegates to StorageSupport. Each method
 * unwraps the StorageId to its string for the call, and wraps the filename returned by store, move
 * and copy into a new StorageId. Because the generated name alone determines the directory, a
 * StorageId returned here can later be loaded, resolved to a URL, copied or deleted without
 * storing any path.
 */
package de.braretix.drive.filepersistence.file;

import com.google.common.io.ByteSource;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.filepersistence.common.StorageSupport;
import de.braretix.drive.filepersistence.common.model.BasePath;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileStorageDAOImpl implements FileStorageDAO {

  private final StorageSupport _storageSupport;
  private final BasePath _path;

  @Autowired
  public FileStorageDAOImpl(final StorageSupport storageSupport) {
    _storageSupport = storageSupport;
    // Fixed base path; ids returned here resolve only under it. getUrl names BasePath.DRIVE
    // directly, which matches this value.
    _path = BasePath.DRIVE;
  }

  @Override
  public StorageId store(final String fileExtension, final ByteSource inputStream) {

    return new StorageId(_storageSupport.store(_path, fileExtension, inputStream));
  }

  @Override
  public boolean isAvailable() {

    return _storageSupport.isAvailable();
  }

  @Override
  public ByteSource load(final StorageId filename) {

    return _storageSupport.load(_path, filename.getId());
  }

  @Override
  public String getUrl(final StorageId storageId) {

    return _storageSupport.getUrl(BasePath.DRIVE, storageId.getId());
  }

  @Override
  public void delete(final StorageId filename) {

    _storageSupport.delete(_path, filename.getId());
  }

  @Override
  public StorageId moveExistingFile(final String fileExtension, final String currentPath) {

    return new StorageId(_storageSupport.moveExistingFile(_path, fileExtension, currentPath));
  }

  @Override
  public StorageId copy(final StorageId existingId, final String fileExtension) {

    // The existing id locates the source, and the extension applies only to the newly generated
    // name that is returned.
    return new StorageId(
        _storageSupport.copyExistingFile(_path, fileExtension, existingId.getId()));
  }
}
