/*
 * REST model for a single file, built on Document and serialized under the Jackson type name FILE.
 * It adds file-specific data: size, extension, MIME type, download and embed URLs, preview and
 * virus-scan status, an optional lock and a download count. The common fields go to Document's
 * constructor, and the file fields are stored here. It also narrows the parent folder getter so
 * that a file is treated as always having a parent folder.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

@Schema(description = "A single file")
@JsonTypeName("FILE")
public class File extends Document {
	
	/**
	 * parentFolderId is not annotated nullable here, unlike in Document; getParentFolderId relies
	 * on this.
	 */
	public File(final DocumentId id, final DocumentVersionId versionId, final String name, final Person owner,
			final Instant lastModified, final long size, final String extension, final String mimeType,
			final int version, final ImmutableSet<StaticAction> allowedActions, final String downloadUrl,
			final FilePreviewStatus previewStatus, final DocumentId parentFolderId,
			final @Nullable FileLock fileLock, final boolean publicLinksAvailable, final int downloads,
			final @Nullable String embedUrl, final @Nullable String embedPreviewImageUrl,
			final VirusScanStatus virusScanStatus) {
		// Java requires the superclass constructor to run first, so the shared fields are set
		// before the file-specific ones below.
		super(id, versionId, name, owner, lastModified, version, allowedActions, parentFolderId, publicLinksAvailable);
		this._size = size;
		this._extension = extension;
		this._mimeType = mimeType;
		this._downloadUrl = downloadUrl;
		this._previewStatus = previewStatus;
		this._fileLock = fileLock;
		this._downloads = downloads;
		this._embedUrl = embedUrl;
		this._embedPreviewImageUrl = embedPreviewImageUrl;
		this._virusScanStatus = virusScanStatus;
	}
	
    private final long _size;

    public long getSize() {
        return this._size;
    }
    
    private final String _extension;

    public String getExtension() {
        return this._extension;
    }
    
    private final String _downloadUrl;
    
    public String getDownloadUrl() {
        return this._downloadUrl;
    }
    
    private final FilePreviewStatus _previewStatus;
    
    public FilePreviewStatus getPreviewStatus() {
        return this._previewStatus;
    }
    
    @Override
    @Schema(description = "the id of the parent folder of the document", required=true)
    public DocumentId getParentFolderId() {
        // Passes the inherited value through ObjectUtil.checkNotNull so the result can be typed as
        // non-null.
        return ObjectUtil.checkNotNull(super.getParentFolderId());
    }
    
    private final String _mimeType;
    
    public String getMimeType(){
        return this._mimeType;
    }
    
    /**
     * Nullable and stored as given; no default lock object takes its place.
     */
    private final @Nullable FileLock _fileLock;
    
    public @Nullable FileLock getFileLock(){
        return this._fileLock;
    }
    
    private final int _downloads;
    
    public int getDownloads(){
        return this._downloads;
    }
    
    private final @Nullable String _embedUrl;
    
    /**
     * May be null, and the same holds for the embed preview image URL below; neither one is
     * derived from the download URL.
     */
    public @Nullable String getEmbedUrl(){
        return this._embedUrl;
    }
    
    private final @Nullable String _embedPreviewImageUrl;
    
    public @Nullable String getEmbedPreviewImageUrl(){
        return this._embedPreviewImageUrl;
    }
    
    private final VirusScanStatus _virusScanStatus;
    
    public VirusScanStatus getVirusScanStatus() {
		return _virusScanStatus;
	}
}
