/*
 * Mutable builder for one row of the change table; each setter returns the same instance so calls
 * chain, and the underscored fields are read by name as insert parameters in ChangeMapper. Fields
 * never set stay null or zero.
 */
package de.braretix.drive.persistence.change;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public class ChangeCreateModel {

  @Nullable DocumentVersionId _folderVersionId;

  @Nullable ItemId _itemId;

  int _version;

  @Nullable Instant _firstPublishedDate;

  public ChangeCreateModel setFolderVersion(final DocumentVersionId folderVersionId) {
    _folderVersionId = folderVersionId;
    return this;
  }

  public ChangeCreateModel setItemId(final ItemId itemId) {
    _itemId = itemId;
    return this;
  }

  public ChangeCreateModel setVersion(final int version) {
    _version = version;
    return this;
  }

  public ChangeCreateModel setFirstPublishedDate(final @Nullable Instant firstPublishedDate) {
    _firstPublishedDate = firstPublishedDate;
    return this;
  }

  /**
   * Takes the item of the given change and sets the version one above it, e.g. last version 4
   * gives 5; the folder version id is not touched and must still be set by the caller.
   */
  public ChangeCreateModel newVersionOf(final ChangeBO lastChange) {
    setVersion(lastChange.getVersion() + 1);
    setItemId(lastChange.getItemId());
    return this;
  }
}
