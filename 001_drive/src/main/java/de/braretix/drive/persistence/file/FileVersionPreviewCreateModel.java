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
 * How to create a new preview info object in the database.
 */
@ParametersAreNonnullByDefault
public class FileVersionPreviewCreateModel {
  /**
   * @param storageId The storage ID
   * @param previewId The preview ID (may be <code>null</code>)
   * @param previewStatus The preview status
   */
  public FileVersionPreviewCreateModel(final StorageId storageId,
      @Nullable final PreviewId previewId, final FilePreviewStatus previewStatus) {
    // The storage ID and status are required; the preview ID may be null, e.g. before a preview
    // exists.
    _storageId = storageId;
    _previewId = previewId;
    _previewStatus = previewStatus;
  }

  /**
   * @param previewInfo the source object
   * @return the new create model
   */
  @Nonnull
  public static FileVersionPreviewCreateModel
      from(final FilePreviewInfoBO previewInfo) {
    // Copies the three values unchanged, including a null preview ID.
    return new FileVersionPreviewCreateModel(previewInfo.getStorageId(),
        previewInfo.getPreviewId(), previewInfo.getPreviewStatus());
  }

  /**
   * @return the preview ID
   */
  @CheckForNull
  public PreviewId getPreviewId() {
    return _previewId;
  }

  /**
   * Set the preview status
   *
   * @param status the preview status
   * @return this
   */
  @Nonnull
  public FileVersionPreviewCreateModel setPreviewStatus(final FilePreviewStatus status) {
    // Status is the only field with a setter, so one model can be reused to update just the
    // status.
    _previewStatus = status;
    return this;
  }

  /**
   * Get the preview status
   *
   * @return the preview status
   */
  @Nonnull
  public FilePreviewStatus getPreviewStatus() {
    return _previewStatus;
  }

  /**
   * Only _previewId and _previewStatus have getters; _storageId is reachable only inside this
   * package.
   */
  StorageId _storageId;
  PreviewId _previewId;
  FilePreviewStatus _previewStatus;
}
