/*
 * Stores item rows through ItemMapper and uses DAOSupport for queries over id sets and for
 * streaming. Every write first makes sure the target rows exist by inserting the ids that are
 * missing, because the mapper's UPDATE statements change nothing for ids without a row. Reads turn
 * handler rows into immutable maps, sets and multimaps.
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
import de.braretix.toolbox.mybatis.DAOSupport;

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

  @Autowired
  public ItemDAOImpl(final DAOSupport daoSupport, final ItemMapper itemMapper) {
    _daoSupport = daoSupport;
    _itemMapper = itemMapper;
  }

  /**
   * Consider parents {A→B, C→absent}. A is inserted if missing, but C is not. Afterwards A's
   * parent is B, and C's parent is cleared only if C already had a row.
   */
  @Override
  public void setParents(final Map<ItemId, Optional<ItemId>> parents) {
    // only items that get a parent are created; the others are just updated if present
    createItemsIfNotExist(
        Maps.filterValues(parents, Predicates.not(Predicates.equalTo(Optional.absent()))).keySet());
    // Runs after the creation step so that every item with a present parent has a row to update.
    // An absent value becomes a null parent_item.
    parents.forEach((id, parent) -> _itemMapper.updateParent(id, parent.orNull()));
  }

  @Override
  public void setNames(final Map<ItemId, String> newNames) {
    createItemsIfNotExist(newNames.keySet());
    newNames.forEach(_itemMapper::updateName);
  }

  /**
   * Inserts only the ids that have no row yet. For example, if {A, B, C} is requested and A
   * exists, only B and C are created.
   */
  private void createItemsIfNotExist(final Set<ItemId> allDocuments) {
    Sets.difference(allDocuments, getExistingItemIds(allDocuments)).forEach(_itemMapper::create);
  }

  @Nonnull
  private ImmutableSet<ItemId> getExistingItemIds(final Set<ItemId> documentVersionIds) {
    return _daoSupport.partition(documentVersionIds).asSet(_itemMapper::getExistingItemIds);
  }

  /**
   * The rows from _itemMapper::getItems are keyed by ItemBO::getId, so the map holds one entry per
   * id that was found. Ids with no row are simply absent from the map.
   */
  @Override
  public ImmutableMap<ItemId, ItemBO> getItems(final Set<ItemId> documentVersionIds) {
    return _daoSupport.partition(documentVersionIds)
        .index(ItemBO::getId)
        .asMap()
        .query(_itemMapper::getItems);
  }

  /**
   * Each handler row has the parent as its key and the child as its value, so the multimap goes
   * from a parent id to its child ids.
   */
  @Override
  public ImmutableSetMultimap<ItemId, ItemId> getChildren(final Set<ItemId> documentVersionIds) {
    return _daoSupport
        .partition(documentVersionIds)
        .asSetMultimap(_itemMapper::getChildren);
  }

  /**
   * Rows are created first so that even ids never seen before end up stored with the deleted flag
   * set.
   */
  @Override
  public void markAsDeleted(final Set<ItemId> allItemIds) {
    createItemsIfNotExist(allItemIds);
    _daoSupport.partition(allItemIds).noResult(_itemMapper::markAsDeleted);
  }

  /**
   * Each item is updated individually. updateItem also resets the deleted flag, so storing an item
   * revives it.
   */
  @Override
  public void storeItems(final Map<ItemId, ItemCreateModel> items) {
    createItemsIfNotExist(items.keySet());
    items.values().forEach(_itemMapper::updateItem);
  }

  /**
   * numberOfItems is passed to DAOSupport.forAllChunked as the size for the id lists given to
   * itemsConsumer. The int returned is whatever forAllChunked returns.
   */
  @Override
  public int forAllItemsWithDocuments(int numberOfItems, Consumer<List<ItemId>> itemsConsumer) {
    return _daoSupport
        .forAllChunked(numberOfItems, itemsConsumer, _itemMapper::forAllItemsWithDocuments);
  }

  /**
   * The lambda binds numberOfChanges so that the mapper call takes only a handler, which is the
   * shape forAll expects.
   */
  @Override
  public void forEachItemWithAtLeastNChanges(final int numberOfChanges,
      final Consumer<ItemId> itemIdConsumer) {
    _daoSupport.forAll(itemIdConsumer,
        consumer -> _itemMapper.forAllItemsWithAtLeastNChanges(numberOfChanges, consumer));
  }

  @Override
  public int forAllShares(Consumer<ItemBO> shareConsumer) {
    return _daoSupport.forAll(shareConsumer, _itemMapper::forAllShareItems);
  }

}
