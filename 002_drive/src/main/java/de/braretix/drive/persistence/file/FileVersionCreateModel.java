/*
 * Fluent builder for a file version to be inserted, adding file fields to the generic document
 * version model. Each setter returns this, and self lets the inherited setters return this type
 * too. The fields are package private so that persistence code in this package can read them
 * directly. newVersionOf starts from the inherited copy, then carries over the deletion flag,
 * size, MIME type, storage id and video teaser.
 */
package de.braretix.drive.persistence.file;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.persistence.document.DocumentVersionCreateModel;

import org.jspecify.annotations.Nullable;

public class FileVersionCreateModel extends DocumentVersionCreateModel<FileVersionCreateModel> {

	/*
	 * package private fields
	 */
	String _mimeType;
	/**
	 * Unless set, the size stays 0 and the deleted flag stays false.
	 */
	long _fileSize;
	boolean _deleted;
	StorageId _storageId;
	@Nullable
	VideoTeaserId _videoTeaserId;

	/**
	 * Package-private, so only this package can create a model with a random id.
	 */
	FileVersionCreateModel() {
		this(DocumentVersionId.random());
	}

	@VisibleForTesting
	public FileVersionCreateModel(final DocumentVersionId id) {
		super(id);
	}

	public FileVersionCreateModel setMimeType(final String mimeType) {
		_mimeType = mimeType;
		return this;
	}

	public FileVersionCreateModel setFileSize(final long fileSize) {
		_fileSize = fileSize;
		return this;
	}

	public FileVersionCreateModel setDeleted(final boolean deleted) {
		_deleted = deleted;
		return this;
	}

	public FileVersionCreateModel setStorageId(final StorageId storageId) {
		_storageId = storageId;
		return this;
	}

	public FileVersionCreateModel setVideoTeaserId(@Nullable final VideoTeaserId videoTeaserId) {
		_videoTeaserId = videoTeaserId;
		return this;
	}

	public FileVersionCreateModel newVersionOf(final FileVersionBO businessObject) {
		return super.newVersionOf(businessObject)
					.setDeleted(businessObject.isDeleted())
					.setFileSize(businessObject.getFileSize())
					.setMimeType(businessObject.getMimeType())
					.setStorageId(businessObject.getStorageId())
					.setVideoTeaserId(businessObject.getVideoTeaserId());
	}

	@Override
	protected FileVersionCreateModel self() {
		return this;
	}

}
