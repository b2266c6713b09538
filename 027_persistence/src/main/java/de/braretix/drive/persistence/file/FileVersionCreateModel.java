/*
 * Mutable builder for a new file version that extends the generic document-version create model
 * with MIME type, file size, deleted flag and storage id. Each setter returns this so calls can be
 * chained. The fields have no getters and are package-private, so only code in this package can
 * read them.
 */
package de.braretix.drive.persistence.file;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.persistence.document.DocumentVersionCreateModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * BO used to create a new file version. Use {@link FileVersionDAO} to create an
 * instance of this class.
 * <p>
 * See {@link FileVersionBO} for documentation of attributes.
 * <p>
 */
@ParametersAreNonnullByDefault
public class FileVersionCreateModel
		extends DocumentVersionCreateModel<FileVersionCreateModel> {

	String _mimeType;

	long _fileSize;

	boolean _deleted;

	StorageId _storageId;

	/**
	 * Returns the concrete type so that the superclass's chained methods, such as newVersionOf,
	 * yield a FileVersionCreateModel on which the file setters can be called.
	 */
	@Override
	protected FileVersionCreateModel self() {
		return this;
	}

	@VisibleForTesting
	public FileVersionCreateModel(DocumentVersionId id) {
		super(id);
	}

	/**
	 * The no-argument form draws a random version id, while the public constructor lets a caller
	 * fix the id.
	 */
	FileVersionCreateModel() {
		this(DocumentVersionId.random());
	}

	@Nonnull
	public FileVersionCreateModel setMimeType(String mimeType) {
		_mimeType = mimeType;
		return this;
	}

	@Nonnull
	public FileVersionCreateModel setFileSize(long fileSize) {
		_fileSize = fileSize;
		return this;
	}

	@Nonnull
	public FileVersionCreateModel setDeleted(boolean isDeleted) {
		_deleted = isDeleted;
		return this;
	}

	@Nonnull
	public FileVersionCreateModel setStorageId(StorageId id) {
		_storageId = id;
		return this;
	}

	/**
	 * Copies the base document-version attributes through the superclass first, then the deleted
	 * flag, size, MIME type and storage id, so the new version starts as a copy of bo.
	 */
	@Nonnull
	public FileVersionCreateModel newVersionOf(FileVersionBO bo) {
		return super.newVersionOf(bo)
				.setDeleted(bo.isDeleted())
				.setFileSize(bo.getFileSize())
				.setMimeType(bo.getMimeType())
				.setStorageId(bo.getStorageId());
	}
}
