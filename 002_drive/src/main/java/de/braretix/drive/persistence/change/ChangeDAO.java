/*
 * Declares the persistence operations for change rows, each tying a folder version id to an item
 * and a per-item version number. Callers obtain a ChangeCreateModel from changeCreateModel, fill
 * it and hand it to insertChanges. Lookups over many ids return immutable maps keyed by item id or
 * folder version id. forAllChanges pushes each row to a ChangeHandler instead of returning a
 * collection.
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

public interface ChangeDAO {

  ChangeCreateModel changeCreateModel();

  void insertChanges(Iterable<ChangeCreateModel> models);

  ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(final Set<DocumentVersionId> folderVersionIds);

  ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(final Set<? extends ItemId> items);

  ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(final Set<? extends ItemId> items,
                                                        final PublishedFilter publishedFilter);

  ImmutableMap<ItemId, ChangeBO> getInitialChangePerItem(final Set<? extends ItemId> items);

  /**
   * Streaming processor for all changes in the database.
   * Rows are sorted by itemID and version number.
   */
  void forAllChanges(final ChangeHandler changeHandler);

  ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(final Set<ItemId> id);

  /**
   * Returns the ids of the changes of the item shared by start and end, from start's version
   * inclusive up to end's version exclusive; start itself is included and end is not.
   */
  ImmutableSet<DocumentVersionId> getIntermediateChanges(final DocumentVersionId start,
                                                         final DocumentVersionId end);

  void deleteChanges(Set<DocumentVersionId> changeIds);

  void deleteAllChangesForItem(ItemId itemId);

  ImmutableList<ChangeBO> getAllChangesForItem(ItemId item);

  ImmutableSet<ItemId> getAllItemIds();

  /**
   * Given the IDs of some changes, returns all later changes of the same
   * items that were published.
   */
  ImmutableList<ChangeBO> loadPublicChangesAfter(final Set<DocumentVersionId> changes);

  boolean existsChangeByItemId(final ItemId itemId);

  /**
   * Applies the derived version and publication fields carried by each value to the change it
   * names.
   */
  void updateChangeVersions(Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions);

  /**
   * Callback that receives one change at a time from forAllChanges, in item and version order.
   */
  interface ChangeHandler {
    void handleChange(final ChangeBO change);
  }
}
