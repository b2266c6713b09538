/*
 * REST model of a single file. It adds size, extension, MIME type, download and embed URLs,
 * preview and virus-scan status, lock state and a download count to the common Document fields.
 * Jackson tags it with the type name FILE. The constructor forwards the shared values to Document.
 * Unlike Folder, the parent folder is treated as mandatory here: the constructor parameter is not
 * @Nullable, and the getter override declares a non-null result.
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
   * Held as a long, so values above Integer.MAX_VALUE fit.
   */
  private final long _size;
  private final String _extension;
  private final String _mimeType;
  private final String _downloadUrl;
  private final FilePreviewStatus _previewStatus;
  /**
   * Null when no lock is supplied.
   */
  private final @Nullable FileLock _fileLock;
  private final int _downloads;
  /**
   * The two embed URLs are optional, and either may be null independently of the other.
   */
  private final @Nullable String _embedUrl;
  private final @Nullable String _embedPreviewImageUrl;
  private final VirusScanStatus _virusScanStatus;

  /**
   * The argument order differs from Document's constructor: size, extension and mimeType sit
   * between lastModified and version, so positional callers must follow this list and not the
   * superclass one.
   */
  public File(
      final DocumentId id,
      final DocumentVersionId versionId,
      final String name,
      final Person owner,
      final Instant lastModified,
      final long size,
      final String extension,
      final String mimeType,
      final int version,
      final ImmutableSet<StaticAction> allowedActions,
      final String downloadUrl,
      final FilePreviewStatus previewStatus,
      final DocumentId parentFolderId,
      final @Nullable FileLock fileLock,
      final boolean publicLinksAvailable,
      final int downloads,
      final @Nullable String embedUrl,
      final @Nullable String embedPreviewImageUrl,
      final VirusScanStatus virusScanStatus) {
    super(
        id,
        versionId,
        name,
        owner,
        lastModified,
        version,
        allowedActions,
        parentFolderId,
        publicLinksAvailable);
    _size = size;
    _extension = extension;
    _mimeType = mimeType;
    _downloadUrl = downloadUrl;
    _previewStatus = previewStatus;
    _fileLock = fileLock;
    _downloads = downloads;
    _embedUrl = embedUrl;
    _embedPreviewImageUrl = embedPreviewImageUrl;
    _virusScanStatus = virusScanStatus;
  }

  public long getSize() {
    return _size;
  }

  public String getExtension() {
    return _extension;
  }

  public String getDownloadUrl() {
    return _downloadUrl;
  }

  public FilePreviewStatus getPreviewStatus() {
    return _previewStatus;
  }

  /**
   * Narrows the inherited nullable getter. The value passes through ObjectUtil.checkNotNull, and
   * the schema marks the property as required, whereas Document marks it optional.
   */
  @Override
  @Schema(description = "the id of the parent folder of the document", required = true)
  public DocumentId getParentFolderId() {
    return ObjectUtil.checkNotNull(super.getParentFolderId());
  }

  public String getMimeType() {
    return _mimeType;
  }

  public @Nullable FileLock getFileLock() {
    return _fileLock;
  }

  public int getDownloads() {
    return _downloads;
  }

  public @Nullable String getEmbedUrl() {
    return _embedUrl;
  }

  public @Nullable String getEmbedPreviewImageUrl() {
    return _embedPreviewImageUrl;
  }

  public VirusScanStatus getVirusScanStatus() {
    return _virusScanStatus;
  }
}
