/*
 * Defines the item persistence operations: writing parents, names, tenants and deleted flags;
 * reading items, children and shares; streaming ids of items that have change rows; and finding
 * and removing items that have stayed deleted past a given duration.
 */
package de.braretix.drive.persistence.item;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public interface ItemDAO {

  /**
   * An absent Optional clears that item's parent.
   */
  void setParents(
      Map<ItemId, Optional<ItemId>> parentsPerItem );

  void setNames(
      Map<ItemId, String> names );

  /**
   * Looks up the single id through getItems and returns null when no item row has that id.
   */
  default @Nullable ItemBO findItem(
      final ItemId itemId ) {
    return getItems( Set.of( itemId ) ).getOrDefault( itemId, null );
  }

  ImmutableMap<ItemId, ItemBO> getItems(
      Set<ItemId> itemIds );

  ImmutableSetMultimap<ItemId, ItemId> getChildren(
      Set<ItemId> parentIds );

  void markAsDeleted(
      Set<ItemId> itemIds );

  void markAsActiveIfDeleted(
      Set<ItemId> itemIds );

  void storeItems(
      Map<ItemId, ItemCreateModel> items );

  int forAllItemsWithDocuments(
      int chunkSize,
      Consumer<List<ItemId>> consumer );

  void forEachItemOfTypeWithAtLeastNChanges(
      ItemType type,
      int numberOfChanges,
      Consumer<ItemId> consumer );

  void forEachItemWithAtLeastNChanges(
      int numberOfChanges,
      Consumer<ItemId> consumer );

  int forAllShares(
      Consumer<ItemBO> shareConsumer );

  Set<ItemId> getAllShareIds(
      TenantId tenantId );

  Set<ItemBO> getAllSharesForTenant(
      TenantId tenantId );

  /**
   * The duration is measured back from the current time to give a cutoff. Each type picks items by
   * id prefix.
   */
  Set<ItemId> getDeletedItemsForTypes(
      Duration deletedForMoreThan,
      Set<ItemType> itemTypes );

  Set<ItemId> getDeletedItemsForDeletedTenants(
      Duration deletedForMoreThan );

  Set<ItemId> filterDeleted(
      Set<ItemId> itemIds );

  void deleteItems(
      Set<ItemId> toDelete );

  void setTenantIdIfNotExists(
      ItemId itemId,
      TenantId tenantId );

  void insertItem(
      ItemCreateModel item );

}
