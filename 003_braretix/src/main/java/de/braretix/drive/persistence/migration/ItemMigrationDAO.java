/*
 * Applies one ID migration in a single transaction: it moves change rows, the item row and child
 * parent links from the original ID to the migrated ID, then deletes items under the original ID.
 * A runtime exception in any step rolls back all four.
 */
package de.braretix.drive.persistence.migration;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.item.ItemMapper;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ParametersAreNonnullByDefault
public class ItemMigrationDAO {
  private static final Logger LOG =
      LoggerFactory.getLogger(ItemMigrationDAO.class);

  private final ItemMigrationMapper _mapper;

  private final ItemMapper _itemMapper;

  public ItemMigrationDAO(
      final ItemMigrationMapper mapper, final ItemMapper itemMapper) {
    _mapper = mapper;
    _itemMapper = itemMapper;
  }

  @Transactional
  public void migrate(final ItemId originalId, final ItemId migratedId) {
    _mapper.migrateChange(originalId, migratedId);
    _mapper.migrateItem(originalId, migratedId);
    _mapper.migrateItemParent(originalId, migratedId);
    // Runs last. If the item row was not renamed because the migrated ID already existed, the row
    // still under the original ID is what this call targets.
    _itemMapper.deleteItems(List.of(originalId));
  }
}
