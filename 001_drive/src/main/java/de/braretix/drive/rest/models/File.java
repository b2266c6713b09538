/*
 * A file entry, serialized with documentType FILE. It adds size, extension, MIME type, download
 * and embed URLs, preview status, an optional lock and a download count to the shared document
 * fields. Unlike a folder, a file is treated as always having a parent: getParentFolderId is
 * narrowed to @Nonnull and checks the inherited value.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@Schema(description = "A single file")
@ParametersAreNonnullByDefault
@JsonTypeName("FILE")
public class File extends Document {

	private final long _size;

	private final String _extension;

	private final String _mimeType;

	private final String _downloadUrl;

	private final FilePreviewStatus _previewStatus;

	private final FileLock _fileLock;

	private final int _downloads;

	private final String _embedUrl;

	private final String _embedPreviewImageUrl;

	/**
	 * Many neighbouring parameters share a type (extension, mimeType and downloadUrl are Strings;
	 * version and downloads are ints). Argument order is therefore not checked by the compiler
	 * beyond type.
	 */
	public File(final DocumentId id, final DocumentVersionId versionId, final String name, final Person owner,
			final Instant lastModified, final long size, final String extension, final String mimeType, final int version,
			final ImmutableSet<StaticAction> allowedActions, final String downloadUrl,
			final FilePreviewStatus previewStatus, final DocumentId parentFolderId, final boolean isPublic,
			@Nullable final FileLock fileLock, final boolean publicLinksAvailable, final int downloads,
			@Nullable final String embedUrl, @Nullable final String embedPreviewImageUrl) {
		// The base constructor expects publicLinksAvailable before isPublic, the reverse of their
		// order in this constructor's parameter list. The same holds for version, which moves
		// ahead of allowedActions.
		super(id, versionId, name, owner, lastModified, version, allowedActions, parentFolderId, publicLinksAvailable,
				isPublic);
		_size = size;
		_extension = extension;
		_mimeType = mimeType;
		_downloadUrl = downloadUrl;
		_previewStatus = previewStatus;
		// fileLock and both embed URLs may be null, matching the @CheckForNull getters below.
		_fileLock = fileLock;
		_downloads = downloads;
		_embedUrl = embedUrl;
		_embedPreviewImageUrl = embedPreviewImageUrl;
	}

	public long getSize() {
		return _size;
	}

	@Nonnull
	public String getExtension() {
		return _extension;
	}

	@Nonnull
	public String getDownloadUrl() {
		return _downloadUrl;
	}

	@Nonnull
	public FilePreviewStatus getPreviewStatus() {
		return _previewStatus;
	}

	@Override
	@Schema(description = "the id of the parent folder of the document", required = true)
	@Nonnull
	public DocumentId getParentFolderId() {
		// The inherited value is nullable, so it passes through ObjectUtil.checkNotNull before
		// being returned under @Nonnull. The schema marks it required here, while the base
		// describes it as optional for root folders.
		return ObjectUtil.checkNotNull(super.getParentFolderId());
	}

	@Nonnull
	public String getMimeType() {
		return _mimeType;
	}

	@CheckForNull
	public FileLock getFileLock() {
		return _fileLock;
	}

	public int getDownloads() {
		return _downloads;
	}

	@CheckForNull
	public String getEmbedUrl() {
		return _embedUrl;
	}

	@CheckForNull
	public String getEmbedPreviewImageUrl() {
		return _embedPreviewImageUrl;
	}

}
