/*
 * Declares persistence for change records, keyed by document version ids and tied to items. A
 * caller gets an empty ChangeCreateModel from changeCreateModel, fills it and passes a batch to
 * insertChanges. Other methods read changes by id, per item, or newest per item under a published
 * filter. They can also walk every change through a callback, and delete changes or update their
 * versions in bulk.
 */
package de.braretix.drive.persistence.change;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChangeDAO {

  @Nonnull
  ChangeCreateModel changeCreateModel();

  void insertChanges(Iterable<ChangeCreateModel> changes);

  @Nonnull
  ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(Set<DocumentVersionId> changeIds);

  /**
   * The wildcard lets callers pass a set of any ItemId subtype.
   */
  @Nonnull
  ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(Set<? extends ItemId> itemIds,
      PublishedFilter filter);

  /**
   * Callback for forAllChanges, which passes changes to it one by one instead of returning a
   * collection.
   */
  @ParametersAreNonnullByDefault
  public interface ChangeHandler {

    void handleChange(ChangeBO change);
  }

  void forAllChanges(ChangeHandler handler);

  @Nonnull
  ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(Set<ItemId> wanted);

  @Nonnull
  ImmutableSet<DocumentVersionId> getIntermediateChanges(DocumentVersionId firstVisibleChange,
      DocumentVersionId lastVisibleChange);

  void deleteChanges(Set<DocumentVersionId> changesToDelete);

  @Nonnull
  ImmutableList<ChangeBO> getAllChangesForItem(ItemId id);

  @Nonnull
  ImmutableSet<ItemId> getAllItemIds();

  void updateChangeVersions(Map<DocumentVersionId, ChangeVersionUpdateModel> toUpdate);

  @Nonnull
  ImmutableList<ChangeBO> loadPublicChangesAfter(Set<DocumentVersionId> known);
}
