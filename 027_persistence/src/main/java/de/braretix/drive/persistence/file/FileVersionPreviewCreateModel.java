package de.braretix.drive.persistence.file;

import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Previews belong to a storage id, not to a file version. File versions sharing a storage id
 * therefore share one preview.
 */
@ParametersAreNonnullByDefault
public class FileVersionPreviewCreateModel {
	// storage id this preview is for
	StorageId _storageId;

	// the id of the preview to find it again from other services; can be null if preview creation failed
	PreviewId _previewId;

	// status of the preview
	FilePreviewStatus _previewStatus;

	/**
	 * id may be null when preview creation failed. The status still has to be given.
	 */
	public FileVersionPreviewCreateModel(StorageId storageId, @Nullable PreviewId id, FilePreviewStatus previewStatus) {
		_storageId = storageId;
		_previewId = id;
		_previewStatus = previewStatus;
	}

	/**
	 * Converts the given preview BO to a preview object for DAO operations.
	 *
	 * @param previewInfo the preview to convert
	 * @return the DAO model to use for database operations
	 */
	@Nonnull
	public static FileVersionPreviewCreateModel from(FilePreviewInfoBO previewInfo) {
		// Copies storage id, preview id and status unchanged, including a null preview id.
		return new FileVersionPreviewCreateModel(previewInfo.getStorageId(), previewInfo.getPreviewId(), previewInfo.getPreviewStatus());
	}

	@CheckForNull
	public PreviewId getPreviewId() {
		return _previewId;
	}

	/**
	 * Only the status can change after construction. The storage id and preview id stay as given.
	 */
	@Nonnull
	public FileVersionPreviewCreateModel setPreviewStatus(FilePreviewStatus status) {
		_previewStatus = status;
		return this;
	}

	@Nonnull
	public FilePreviewStatus getPreviewStatus() {
		return _previewStatus;
	}
}
