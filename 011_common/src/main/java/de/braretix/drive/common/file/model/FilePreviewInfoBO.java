/*
 * Pairs a stored file's storage id with its preview status and, for a queued preview, the preview
 * id. The static factories fix the status and decide whether a preview id is carried, while the
 * public constructor accepts any combination.
 */
package de.braretix.drive.common.file.model;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FilePreviewInfoBO {

  /**
   * Maps preview infos to their status for Guava transforms, for example before testing against
   * FilePreviewStatus.ERRONEOUS_STATUS.
   */
  public static final Function<FilePreviewInfoBO, FilePreviewStatus>
    TO_PREVIEW_STATUS =
    new NullPermeableFunction<FilePreviewInfoBO, FilePreviewStatus>() {

      @Override
      protected FilePreviewStatus applySafe(final FilePreviewInfoBO input) {
        return input.getPreviewStatus();
      }
    };


  private final StorageId _storageId;
  /**
   * Null whenever the object comes from fromUnsupported or fromPresent; only fromQueued and the
   * constructor can set it.
   */
  private final PreviewId _previewId;
  private final FilePreviewStatus _previewStatus;

  public FilePreviewInfoBO(final StorageId storageId,
                           @Nullable final PreviewId previewId,
                           final FilePreviewStatus previewStatus) {
    this._storageId = storageId;
    this._previewId = previewId;
    this._previewStatus = previewStatus;
  }

  @Nonnull
  public static FilePreviewInfoBO fromUnsupported(final StorageId storageId) {
    return new FilePreviewInfoBO(storageId, null, FilePreviewStatus.UNSUPPORTED);
  }

  @Nonnull
  public static FilePreviewInfoBO fromPresent(StorageId storageId) {
    return new FilePreviewInfoBO(storageId, null, FilePreviewStatus.PRESENT);
  }

  @Nonnull
  public static FilePreviewInfoBO fromQueued(final StorageId storageId,
                                             final PreviewId previewId) {
    return new FilePreviewInfoBO(storageId, previewId, FilePreviewStatus.QUEUED);
  }

  /**
   * Can be null, so callers check it before use rather than relying on the status alone.
   */
  @CheckForNull
  public PreviewId getPreviewId() {
    return this._previewId;
  }

  @Nonnull
  public FilePreviewStatus getPreviewStatus() {
    return this._previewStatus;
  }

  @Nonnull
  public StorageId getStorageId() {
    return this._storageId;
  }


  /**
   * Returns the same storage id as getStorageId; the storage id serves as this object's id.
   */
  @Nonnull
  public StorageId getId() {
    return this._storageId;
  }
}
