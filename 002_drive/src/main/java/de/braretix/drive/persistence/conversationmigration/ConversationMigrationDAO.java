package de.braretix.drive.persistence.conversationmigration;

import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * DAO class to migrate conversation from numeric id (with prefix) to the uuid format
 */
@ParametersAreNonnullByDefault
public interface ConversationMigrationDAO {
  /**
   * Moves stored references from originalId to migratedId.
   */
  void migrate(ItemId originalId, ItemId migratedId);
}
