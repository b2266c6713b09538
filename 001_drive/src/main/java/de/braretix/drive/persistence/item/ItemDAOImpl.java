/*
 * Implements ItemDAO on top of ItemMapper, using DAOSupport to run id-set queries through
 * partition and the streaming queries through forAll and forAllChunked. setParents, setNames,
 * markAsDeleted and storeItems first insert any missing item rows via createItemsIfNotExist, so
 * their per-item updates find a row to change. The Clock turns a retention Duration into an
 * absolute cutoff for getDeletedItems.
 */
package de.braretix.drive.persistence.item;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.mybatis.DAOSupport;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class ItemDAOImpl implements ItemDAO {

  private final DAOSupport _daoSupport;

  private final ItemMapper _itemMapper;

  private final Clock _clock;

  @Autowired
  public ItemDAOImpl(final DAOSupport daoSupport, final ItemMapper itemMapper, final Clock clock) {
    _daoSupport = daoSupport;
    _itemMapper = itemMapper;
    _clock = clock;
  }

  @Override
  public void setParents(final Map<ItemId, Optional<ItemId>> parentsPerItem) {
    // Only entries with a present parent cause row creation. An absent parent on an unknown item
    // would only store null, so no row is inserted for it. The update loop still runs over every
    // entry and writes null for absent parents, which changes no row when the item does not exist.
    Map<ItemId, Optional<ItemId>> nonNullValues = Maps.filterValues(parentsPerItem, Predicates.not(Predicates.equalTo(Optional.absent())));
    createItemsIfNotExist(nonNullValues.keySet());
    parentsPerItem.forEach((itemId, parentItemOptional) -> _itemMapper.updateParent(itemId, parentItemOptional.orNull()));
  }

  @Override
  public void setNames(final Map<ItemId, String> names) {
    createItemsIfNotExist(names.keySet());
    names.forEach(_itemMapper::updateName);
  }

  @Override
  public void setTenantIdIfNotExists(final ItemId id, final TenantId tenantId) {
    _itemMapper.setTenantIdIfNotExists(id, tenantId);
  }

  /**
   * Inserts one bare row per id that is requested but not found. For example, ids {A, B, C} with
   * only A existing inserts B and C, each with a separate create call.
   */
  private void createItemsIfNotExist(final Set<ItemId> ids) {
    Sets.difference(ids, getExistingItemIds(ids)).forEach(_itemMapper::create);
  }

  @Nonnull
  private ImmutableSet<ItemId> getExistingItemIds(final Set<ItemId> itemIds) {
    return _daoSupport.partition(itemIds).asSet(_itemMapper::getExistingItemIds);
  }

  @Override
  public ImmutableMap<ItemId, ItemBO> getItems(final Set<ItemId> id) {
    // Rows are indexed by ItemBO::getId, so the map has keys only for ids that exist. findItem
    // relies on this to return null for a missing item.
    return _daoSupport.partition(id).index(ItemBO::getId).asMap().query(_itemMapper::getItems);
  }

  @Override
  public ImmutableSetMultimap<ItemId, ItemId> getChildren(final Set<ItemId> parentIds) {
    return _daoSupport.partition(parentIds).asSetMultimap(_itemMapper::getChildren);
  }

  @Override
  public void markAsDeleted(final Set<ItemId> itemsToDelete) {
    // Creating rows first means an id never seen before still ends up with a row flagged deleted.
    createItemsIfNotExist(itemsToDelete);
    _daoSupport.partition(itemsToDelete).noResult(_itemMapper::markAsDeleted);
  }

  @Override
  public void storeItems(final Map<ItemId, ItemCreateModel> itemsToUpdate) {
    createItemsIfNotExist(itemsToUpdate.keySet());
    // Rows are created from the map keys but updated by each model's own _itemId. Each key must
    // therefore equal its model's id, or the created row never receives the fields.
    itemsToUpdate.values().forEach(_itemMapper::updateItem);
  }

  @Override
  public int forAllItemsWithDocuments(final int chunkSize, final Consumer<List<ItemId>> itemIdListConsumer) {
    return _daoSupport.forAllChunked(chunkSize, itemIdListConsumer, _itemMapper::forAllItemsWithDocuments);
  }

  @Override
  public void forEachItemOfTypeWithAtLeastNChanges(final ItemType type, final int numberOfChanges, final Consumer<ItemId> consumer) {
    // The enum name is the id prefix the mapper matches with LIKE; for example, SHARE selects ids
    // that start with "SHARE,".
    _daoSupport.forAll(consumer, itemIdResultHandler -> _itemMapper.forEachItemOfTypeWithAtLeastNChanges(type.name(), numberOfChanges, itemIdResultHandler));
  }

  @Override
  public int forAllShares(final Consumer<ItemBO> shareConsumer) {
    return _daoSupport.forAll(shareConsumer, _itemMapper::forAllShareItems);
  }

  @Override
  public Set<ItemId> getAllShareIds(final TenantId tenantId) {
    return _itemMapper.getAllShareIds(tenantId);
  }

  @Override
  public Set<ItemId> getDeletedItems(final Duration deletedForMoreThan) {
    // The cutoff is the clock's current instant minus the duration. With 7 days, for example, it
    // returns deleted items whose mtime is more than 7 days old.
    return _itemMapper.getDeletedItems(_clock.instant().minus(deletedForMoreThan));
  }

  @Override
  public Set<ItemId> filterDeleted(final Set<ItemId> ids) {
    return _daoSupport.partition(ids).asSet(_itemMapper::filterDeleted);
  }

  @Override
  public void deleteItems(final Set<ItemId> itemsToDelete) {
    // Removes rows for good, unlike markAsDeleted, which only sets the flag.
    _daoSupport.partition(itemsToDelete).noResult(_itemMapper::deleteItems);
  }

  @Override
  @Nonnull
  public Set<ItemId> filterChildFree(final Set<ItemId> items) {
    return _daoSupport.partition(items).asSet(_itemMapper::filterChildFree);
  }
}
