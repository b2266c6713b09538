package de.braretix.drive.business.change;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChangeService {

  /**
   * Get the newest change for each of the given items.
   *
   * @param rootItemIds
   *          the items to get the changes for
   * @param publishedFilter
   *          filter on the published state of the changes
   * @return the newest change per item
   */
  @Nonnull
  ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(
      Set<? extends ItemId> rootItemIds, PublishedFilter publishedFilter);

  /**
   * Get the changes for the given ids.
   *
   * @param changeIds
   *          ids of the changes
   */
  @Nonnull
  ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(Set<DocumentVersionId> changeIds);

  /**
   * Get all changes of an item together with their document tree.
   *
   * @param chaingedTo
   *          the item to get the changes for
   * @return an iterator of the changes with their trees
   */
  @Nonnull
  Iterator<ChangeWithTree> getAllChangesWithDocumentTree(ItemId chaingedTo);

  /**
   * Batch variant for changes that are already loaded. The result is a list, so the caller gets it
   * fully built rather than as an iterator.
   */
  @Nonnull
  ImmutableList<ChangeWithTree> getAllChangesWithDocumentTree(List<ChangeBO> changes);

  /**
   * Returns an iterator, which can be consumed only once.
   */
  @Nonnull
  Iterator<ChangeWithTriggers> getAllChangesWithTriggers(ItemId itemId);

  /**
   * Each entry is a supplier, so an iterator is created only when get is called.
   */
  @Nonnull
  Iterable<Supplier<Iterator<ChangeWithTriggers>>> getAllChangesWithTriggers();

  /**
   * Takes item ids and maps each to the person who authored its first change.
   */
  @Nonnull
  ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(Set<ItemId> changes);

  /**
   * Deletes the changes with these ids.
   */
  void deleteChanges(Set<DocumentVersionId> changes);
}
