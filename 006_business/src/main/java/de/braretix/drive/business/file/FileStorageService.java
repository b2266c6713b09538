package de.braretix.drive.business.file;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.StorageId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Business service for handling storage logic.
 */
@ParametersAreNonnullByDefault
public interface FileStorageService {

	/**
	 * Stores a raw file and returns its file info.
	 */
	@Nonnull
	FileInfo storeFile(ByteSourceWithFilename file);

	/**
	 * Deletes the given files from the storage silently.
	 */
	void deleteFilesSilently(Set<StorageId> storageIds);

}
