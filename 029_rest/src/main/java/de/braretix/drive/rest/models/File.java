/*
 * A single file in a listing or detail response. It adds to Document the size, extension, MIME
 * type, download and preview URLs, preview status, an optional lock, a public-links flag and a
 * download count. Jackson tags it FILE, matching the name registered in DocumentListEntry. Unlike
 * Folder, it promises a parent folder by overriding the nullable parent getter.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.toolbox.ObjectUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ApiModel(description = "A single file")
@ParametersAreNonnullByDefault
@JsonTypeName("FILE")
public class File extends Document {

    private final long _size;
    private final String _extension;
    private final String _mimeType;
    private final String _downloadUrl;
    /**
     * This and _fileLock may be null; the other reference fields are declared non-null.
     */
    private final String _imagePreviewUrl;
    private final String _videoCoverUrl;
    private final String _videoFileUrl;
    private final FilePreviewStatus _previewStatus;
    private final FileLock _fileLock;
    private final boolean _publicLinksAvailable;
    private final int _downloads;

    /**
     * The parameter order differs from Document's: version and allowedActions come after mimeType,
     * and parentFolderId comes after previewStatus. Positional calls must follow this list, not
     * the superclass one.
     */
    public File(
            DocumentId id,
            DocumentVersionId versionId, String name,
            Person owner,
            DateTime lastModified,
            long size,
            String extension,
            String mimeType,
            int version, ImmutableSet<StaticAction> allowedActions,
            String downloadUrl,
            @Nullable String imagePreviewUrl,
            String videoCoverUrl,
            String videoFileUrl,
            FilePreviewStatus previewStatus,
            DocumentId parentFolderId,
            boolean isPublic,
            @Nullable FileLock fileLock,
            boolean publicLinksAvailable,
            int downloads
    ) {
        // Document stores parentFolderId without checking it; it is checked only when
        // getParentFolderId is called.
        super(id, versionId, name, owner, lastModified, version, allowedActions, parentFolderId, isPublic);
        _size = size;
        _extension = extension;
        _mimeType = mimeType;
        _downloadUrl = downloadUrl;
        _imagePreviewUrl = imagePreviewUrl;
        _videoCoverUrl = videoCoverUrl;
        _videoFileUrl = videoFileUrl;
        _previewStatus = previewStatus;
        _fileLock = fileLock;
        _publicLinksAvailable = publicLinksAvailable;
        _downloads = downloads;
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

    @CheckForNull
    public String getImagePreviewUrl() {
        return _imagePreviewUrl;
    }

    @Nonnull
    public String getVideoCoverUrl() {
        return _videoCoverUrl;
    }

    @Nonnull
    public String getVideoFileUrl() {
        return _videoFileUrl;
    }

    @Nonnull
    public FilePreviewStatus getPreviewStatus() {
        return _previewStatus;
    }

    /**
     * Narrows the inherited nullable getter. The API marks the parent as required, and the value
     * goes through ObjectUtil.checkNotNull on every call, not at construction.
     */
    @ApiModelProperty(value = "the id of the parent folder of the document", required = true)
    @Override
    @Nonnull
    public DocumentId getParentFolderId() {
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

    public boolean isPublicLinksAvailable() {
        return _publicLinksAvailable;
    }

    /**
     * A per-file count set by the caller; FileDetails carries its own overall count beside it.
     */
    public int getDownloads() {
        return _downloads;
    }
}
