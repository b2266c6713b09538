/*
 * Stores, loads, deletes and moves files through StorageSupport, with each path-based call aimed
 * at the DRIVE base path. Raw ids that StorageSupport returns are wrapped in a new StorageId, and
 * StorageId arguments are unwrapped with getId before delegating. The availability check is passed
 * straight through without a path.
 */
package de.braretix.drive.filepersistence.file;

import com.google.common.io.ByteSource;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.filepersistence.common.StorageSupport;
import de.braretix.drive.filepersistence.common.model.BasePath;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Access to the file storage below the drive base path
 */
@Service
@ParametersAreNonnullByDefault
public class FileStorageDAOImpl implements FileStorageDAO {

	private final StorageSupport _storageSupport;
	private final BasePath _path;

	@Autowired
	public FileStorageDAOImpl(StorageSupport storageSupport) {
		_storageSupport = storageSupport;
		// Fixed here rather than injected, so every call on this instance shares the same root.
		_path = BasePath.DRIVE;
	}

	@Override
	@Nonnull
	public StorageId store(String extension, ByteSource source) {
		return new StorageId(_storageSupport.store(_path, extension, source));
	}

	@Override
	public boolean isAvailable() {
		return _storageSupport.isAvailable();
	}

	@Override
	public ByteSource load(StorageId filename) {
		return _storageSupport.load(_path, filename.getId());
	}

	@Override
	public String getUrl(StorageId storageId) {
		// Names BasePath.DRIVE directly instead of _path, which resolves to the same constant
		// because the constructor only ever sets _path to DRIVE.
		return _storageSupport.getUrl(BasePath.DRIVE, storageId.getId());
	}

	@Override
	public void delete(StorageId filename) {
		_storageSupport.delete(_path, filename.getId());
	}

	@Override
	public StorageId moveExistingFile(String fileExtension, String currentPath) {
		return new StorageId(_storageSupport.moveExistingFile(_path, fileExtension, currentPath));
	}
}
