/*
 * Consumes Kafka records whose key is an item's original ID and whose payload is its migrated ID.
 * It rewrites stored references from the one to the other through ItemMigrationDAO, then queues
 * the migrated ID for search reindexing through a visibility-changed event. An
 * IllegalArgumentException is logged and not rethrown, so listen returns normally for that record.
 */
package de.braretix.drive.business.migration;

import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.business.search.SolrIndexQueueProducer;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.migration.ItemMigrationDAO;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class ItemMigrationConsumer {
  private static final Logger LOG =
      LoggerFactory.getLogger(ItemMigrationConsumer.class);

  private static final String TOPIC = "just.migration.item";

  private final ItemMigrationDAO _itemMigrationDAO;

  private final SolrIndexQueueProducer _indexQueueProducer;

  public ItemMigrationConsumer(
      final ItemMigrationDAO attachmentDAO,
      final SolrIndexQueueProducer indexQueueProducer) {
    _itemMigrationDAO = attachmentDAO;
    _indexQueueProducer = indexQueueProducer;
  }

  @KafkaListener(
      topics = TOPIC,
      containerFactory = "itemIdItemIdConsumer",
      groupId = "just.drive.ItemMigrationConsumer")
  public void listen(
      @Header("kafka_receivedMessageKey") final ItemId originalId,
      @Payload final ItemId migratedId) {
    // Reindexing runs only after migrate returns, so a failed migration queues nothing.
    try {
      _itemMigrationDAO.migrate(originalId, migratedId);
      LOG.debug(
          String.format(
              "Migrated ItemId from %s to %s", originalId, migratedId));
      // Only the migrated ID is sent in the event; the original ID is not queued.
      _indexQueueProducer.onItemVisibilitiesChanged(
          new ItemVisibilitiesChangedEvent(Set.of(migratedId)));
    } catch (IllegalArgumentException e) {
      LOG.error(
          String.format(
              "Migration of ItemId failed. Original ID: %s, Migrated ID: %s",
              originalId,
              migratedId),
          e);
    }
  }
}
