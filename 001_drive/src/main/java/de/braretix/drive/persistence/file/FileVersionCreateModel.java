/*
 * Collects the values for a new file version row through chained setters.
 * FileVersionMapper.insertFileVersion reads the file fields by name, while the shared version
 * fields, including the ID, come from DocumentVersionCreateModel.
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
 * How to create a new {@link FileVersionBO} in the database.
 */
@ParametersAreNonnullByDefault
public class FileVersionCreateModel extends DocumentVersionCreateModel<FileVersionCreateModel> {
  FileVersionCreateModel() {
    // Draws a random version ID when the caller has none to supply.
    this(DocumentVersionId.random());
  }

  @VisibleForTesting
  public FileVersionCreateModel(final DocumentVersionId id) {
    super(id);
  }

  @Nonnull
  public FileVersionCreateModel setMimeType(final String mimeType) {
    _mimeType = mimeType;
    return self();
  }

  @Nonnull
  public FileVersionCreateModel setFileSize(final long fileSize) {
    _fileSize = fileSize;
    return self();
  }

  @Nonnull
  public FileVersionCreateModel setDeleted(final boolean deleted) {
    _deleted = deleted;
    return self();
  }

  @Nonnull
  public FileVersionCreateModel setStorageId(final StorageId storageId) {
    _storageId = storageId;
    return self();
  }

  /**
   * These are package-private so the insert statement can bind them as #{_mimeType} and the like.
   * Fields left unset keep Java defaults: null, 0 and false.
   */
  String _mimeType;
  long _fileSize;
  boolean _deleted;
  StorageId _storageId;

  @Nonnull
  public FileVersionCreateModel newVersionOf(final FileVersionBO businessObject) {
    // The superclass copy runs first and returns this model typed through self(). The chain then
    // copies all four file fields from the given version, so the new version starts as an exact
    // copy that callers can change afterwards.
    return super.newVersionOf(businessObject).setDeleted(businessObject.isDeleted())
        .setFileSize(businessObject.getFileSize()).setMimeType(businessObject.getMimeType())
        .setStorageId(businessObject.getStorageId());
  }

  @Override
  protected FileVersionCreateModel self() {
    return this;
  }
}
