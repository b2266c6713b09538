/*
 * Immutable snapshot of one file version for internal responses. It is built either from a
 * FileVersionBO or from explicit values, and the getters return the stored fields unchanged. The
 * copying constructor reads every attribute from the version object once. It derives the extension
 * instead of copying it.
 */
package de.braretix.drive.rest.internal.models;

import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class InternalFileModel {
	private final DocumentId _id;
	private final String _name;
	private final PersonId _ownerId;
	private final Instant _lastModified;
	private final DocumentVersionId _versionId;
	private final int _version;
	private final long _size;
	private final String _extension;
	private final String _mimeType;

	/**
	 * _id holds the document's id while _versionId holds this version's own id, so the two
	 * identifiers are never the same kind of value.
	 */
	public InternalFileModel(final FileVersionBO file) {
		_id = file.getDocumentId();
		_name = file.getName();
		_ownerId = file.getOwner();
		_lastModified = file.getChangeDate();
		_versionId = file.getId();
		_version = file.getVersion();
		_size = file.getFileSize();
		// The extension is computed by FileMetaInfoUtil from both the name and the MIME type, not
		// read from the version object.
		_extension = FileMetaInfoUtil.getFileExtension(file.getName(), file.getMimeType());
		_mimeType = file.getMimeType();
	}

	/**
	 * Values are stored exactly as passed. No extension derivation or consistency check happens
	 * here, so the caller decides whether extension, name and mimetype agree.
	 */
	public InternalFileModel(final DocumentId id, final String name, final PersonId ownerId, final Instant lastModified,
			final DocumentVersionId versionId, final int version, final long size, final String extension,
			final String mimetype) {
		_id = id;
		_name = name;
		_ownerId = ownerId;
		_lastModified = lastModified;
		_versionId = versionId;
		_version = version;
		_size = size;
		_extension = extension;
		_mimeType = mimetype;
	}

	@Nonnull
	public DocumentId getId() {
		return _id;
	}

	@Nonnull
	public DocumentVersionId getVersionId() {
		return _versionId;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	@Nonnull
	public PersonId getOwnerId() {
		return _ownerId;
	}

	@Nonnull
	public Instant getLastModified() {
		return _lastModified;
	}

	public int getVersion() {
		return _version;
	}

	public long getSize() {
		return _size;
	}

	@Nonnull
	public String getExtension() {
		return _extension;
	}

	@Nonnull
	public String getMimeType() {
		return _mimeType;
	}
}
