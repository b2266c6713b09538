/*
 * Implements ItemDAO on ItemMapper, with DAOSupport turning id sets into the list arguments the
 * mapper takes and collecting handler output into sets, maps and multimaps. Writes that update
 * rows first insert bare id-only rows for ids missing from the item table, so the UPDATE
 * statements that follow find a row. markAsDeleted does this only for ids that ChangeDAO reports
 * changes for. Age-based queries subtract the given duration from the injected Clock's current
 * instant.
 */
package de.braretix.drive.persistence.item;

import com.google.common.base.Optional;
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
import de.braretix.drive.persistence.change.ChangeDAO;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ItemDAOImpl implements ItemDAO {

  private final DAOSupport _daoSupport;

  private final ItemMapper _itemMapper;

  private final Clock _clock;

  private final ChangeDAO _changeDAO;

  @Autowired
  public ItemDAOImpl(
      final DAOSupport daoSupport,
      final ItemMapper itemMapper,
      final Clock clock,
      final ChangeDAO changeDAO ) {
    _daoSupport = daoSupport;
    _itemMapper = itemMapper;
    _clock = clock;
    _changeDAO = changeDAO;
  }

  @Override
  public void setParents(
      final Map<ItemId, Optional<ItemId>> parentsPerItem ) {
    // Only items that get a parent are created. For {A→B, C→absent}, row A is inserted if missing,
    // while C is only updated, and that update does nothing if C has no row.
    createItemsIfNotExist( Maps.filterValues( parentsPerItem, Optional::isPresent ).keySet() );
    // orNull turns an absent parent into null, which sets parent_item to NULL.
    parentsPerItem.forEach( ( itemId, parent ) -> _itemMapper.updateParent( itemId, parent.orNull() ) );
  }

  @Override
  public void setNames(
      final Map<ItemId, String> names ) {
    // Missing rows are created first, so each updateName call finds a row to update.
    createItemsIfNotExist( names.keySet() );
    names.forEach( _itemMapper::updateName );
  }

  @Override
  public void setTenantIdIfNotExists(
      final ItemId itemId,
      final TenantId tenantId ) {
    _itemMapper.setTenantIdIfNotExists( itemId, tenantId );
  }

  @Override
  public void insertItem(
      final ItemCreateModel item ) {
    _itemMapper.insertItem( item );
  }

  private void createItemsIfNotExist(
      final Set<ItemId> ids ) {
    // Sets.difference yields the ids that have no row yet, and each of them gets an id-only
    // insert. Existing rows are left untouched.
    Sets.difference( ids, getExistingItemIds( ids ) ).forEach( _itemMapper::create );
  }

  private ImmutableSet<ItemId> getExistingItemIds(
      final Set<ItemId> itemIds ) {
    return _daoSupport
        .partition( itemIds )
        .asSet( _itemMapper::getExistingItemIds );
  }

  @Override
  public ImmutableMap<ItemId, ItemBO> getItems(
      final Set<ItemId> itemIds ) {
    // Rows are indexed by their own id, so ids without a row are simply absent from the map;
    // findItem relies on this.
    return _daoSupport
        .partition( itemIds )
        .index( ItemBO::getId )
        .asMap()
        .query( _itemMapper::getItems );
  }

  @Override
  public ImmutableSetMultimap<ItemId, ItemId> getChildren(
      final Set<ItemId> parentIds ) {
    return _daoSupport.partition( parentIds ).asSetMultimap( _itemMapper::getChildren );
  }

  @Override
  public void markAsDeleted(
      final Set<ItemId> itemIds ) {
    // Ids that have no row and no change stay missing, so the following update touches no row for
    // them.
    createItemsIfAtLeastOneChangeExists( itemIds );
    _daoSupport
        .partition( itemIds )
        .noResult( _itemMapper::markAsDeleted );
  }

  @Override
  public void markAsActiveIfDeleted(
      final Set<ItemId> itemIds ) {
    _daoSupport
        .partition( itemIds )
        .noResult( _itemMapper::markAsActiveIfDeleted );
  }

  private void createItemsIfAtLeastOneChangeExists(
      final Set<ItemId> itemIds ) {
    Sets
        .difference( itemIds, getExistingItemIds( itemIds ) )
        .forEach( id -> {
          // Only ids with at least one change row are created. The check runs one ChangeDAO query
          // for each missing id.
          if ( ( id != null ) && _changeDAO.existsChangeByItemId( id ) ) {
            _itemMapper.create( id );
          }
        } );
  }

  @Override
  public void storeItems(
      final Map<ItemId, ItemCreateModel> items ) {
    // Rows are created by map key but updated by each model's own id, so every key must equal its
    // model's id. The update also resets deleted to 'f'.
    createItemsIfNotExist( items.keySet() );
    items.values().forEach( _itemMapper::updateItem );
  }

  @Override
  public int forAllItemsWithDocuments(
      final int chunkSize,
      final Consumer<List<ItemId>> consumer ) {
    // chunkSize sets how many ids each list handed to the consumer holds.
    return _daoSupport.forAllChunked( chunkSize, consumer, _itemMapper::forAllItemsWithDocuments );
  }

  @Override
  public void forEachItemOfTypeWithAtLeastNChanges(
      final ItemType type,
      final int numberOfChanges,
      final Consumer<ItemId> consumer ) {
    // type.name() becomes the id prefix the mapper matches, followed by a comma.
    _daoSupport
        .forAll(
            consumer,
            itemIdResultHandler -> _itemMapper.forEachItemOfTypeWithAtLeastNChanges(
                type.name(),
                numberOfChanges,
                itemIdResultHandler ) );
  }

  @Override
  public void forEachItemWithAtLeastNChanges(
      final int numberOfChanges,
      final Consumer<ItemId> consumer ) {
    _daoSupport.forAll(
        consumer,
        itemIdResultHandler -> _itemMapper.forEachItemWithAtLeastNChanges( numberOfChanges, itemIdResultHandler ) );
  }

  @Override
  public int forAllShares(
      final Consumer<ItemBO> shareConsumer ) {
    return _daoSupport.forAll( shareConsumer, _itemMapper::forAllShareItems );
  }

  @Override
  public Set<ItemId> getAllShareIds(
      final TenantId tenantId ) {
    // Goes straight to the mapper without partitioning, since the query takes a tenant rather than
    // an id list.
    return _itemMapper.getAllShareIds( tenantId );
  }

  @Override
  public Set<ItemBO> getAllSharesForTenant(
      final TenantId tenantId ) {
    return _itemMapper.getAllSharesForTenant( tenantId );
  }

  @Override
  public Set<ItemId> getDeletedItemsForTypes(
      final Duration deletedForMoreThan,
      final Set<ItemType> itemTypes ) {
    // The cutoff is now minus the duration. At 12:00 with a duration of 2 hours, deleted items
    // whose mtime is before 10:00 are returned.
    final Instant deletedBefore = _clock.instant().minus( deletedForMoreThan );
    return _itemMapper.getDeletedItemsForTypes( deletedBefore, itemTypes );
  }

  @Override
  public Set<ItemId> getDeletedItemsForDeletedTenants(
      final Duration deletedForMoreThan ) {
    return _itemMapper.getDeletedItemsForDeletedTenants( _clock.instant().minus( deletedForMoreThan ) );
  }

  @Override
  public Set<ItemId> filterDeleted(
      final Set<ItemId> itemIds ) {
    return _daoSupport.partition( itemIds ).asSet( _itemMapper::filterDeleted );
  }

  @Override
  public void deleteItems(
      final Set<ItemId> itemIds ) {
    _daoSupport.partition( itemIds ).noResult( _itemMapper::deleteItems );
  }

}
