/*
 * Mutable builder that collects the values for a change record; each setter assigns one field and
 * returns the same instance, so calls can be chained.
 */
package de.braretix.drive.persistence.change;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class ChangeCreateModel {

  /**
   * Fields are package-private with no getters, so only code in this package can read the
   * collected values.
   */
  DocumentVersionId _folderVersionId;

  ItemId _itemId;

  int _version;

  PersonId _owner;

  /**
   * May hold null, since its setter accepts a null date.
   */
  DateTime _firstPublishedDate;

  @Nonnull
  public ChangeCreateModel setFolderVersion(DocumentVersionId folderVersionId) {
    _folderVersionId = folderVersionId;
    return this;
  }

  @Nonnull
  public ChangeCreateModel setItemId(ItemId id) {
    _itemId = id;
    return this;
  }

  @Nonnull
  public ChangeCreateModel setVersion(int version) {
    _version = version;
    return this;
  }

  @Nonnull
  public ChangeCreateModel setFirstPublishedDate(@Nullable DateTime first) {
    _firstPublishedDate = first;
    return this;
  }
}
