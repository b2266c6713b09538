/*
 * Applies one conversation id migration by running the mapper's updates on the change, item and
 * item_read_role tables, all within a single doInTransaction call.
 */
package de.braretix.drive.persistence.conversationmigration;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ConversationMigrationDAOImpl implements ConversationMigrationDAO {
  private final TransactionSupport _transactionSupport;
  private final ConversationMigrationMapper _mapper;

  public ConversationMigrationDAOImpl(final TransactionSupport transactionSupport, final ConversationMigrationMapper mapper) {
    this._transactionSupport = transactionSupport;
    this._mapper = mapper;
  }

  @Override
  public void migrate(final ItemId originalId, final ItemId migratedId) {
    // Each statement updates nothing when the target id already exists in its table, so replaying
    // the same record changes nothing further.
    this._transactionSupport.doInTransaction(() -> {
      this._mapper.migrateChange(originalId, migratedId);
      this._mapper.migrateItem(originalId, migratedId);
      this._mapper.migrateItemReadRole(originalId, migratedId);
    });
  }
}
