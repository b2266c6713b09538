/*
 * A mutable holder for a preview record's storage id, optional preview id and preview status. It
 * can be built from a FilePreviewInfoBO and passed to the preview DAO for insert or status update.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import org.jspecify.annotations.Nullable;

public class FileVersionPreviewCreateModel {
  StorageId _storageId;
  /**
   * This may be null; for example, from copies a null preview id from the info object unchanged.
   */
  @Nullable PreviewId _previewId;
  FilePreviewStatus _previewStatus;

  public FileVersionPreviewCreateModel(final StorageId storageId, final @Nullable PreviewId previewId,
      final FilePreviewStatus previewStatus) {
    _storageId = storageId;
    _previewId = previewId;
    _previewStatus = previewStatus;
  }

  /**
   * Copies the storage id, preview id and status from the info object, in that order.
   */
  public static FileVersionPreviewCreateModel from(final FilePreviewInfoBO previewInfo) {
    return new FileVersionPreviewCreateModel(previewInfo.getStorageId(), previewInfo.getPreviewId(),
        previewInfo.getPreviewStatus());
  }

  public @Nullable PreviewId getPreviewId() {
    return _previewId;
  }

  /**
   * Returns this same instance so that a status change can be chained before passing the model to
   * the DAO.
   */
  public FileVersionPreviewCreateModel setPreviewStatus(final FilePreviewStatus status) {
    _previewStatus = status;
    return this;
  }

  public FilePreviewStatus getPreviewStatus() {
    return _previewStatus;
  }
}
