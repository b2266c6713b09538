/*
 * Consumes item visibility messages from Kafka and queues the affected documents for metadata
 * reindexing in the database search index queue. The item id comes from the message key, converted
 * by the container factory named in the listener, and the message body is ignored.
 */
package de.braretix.drive.business.search;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class ItemVisibilityChangedConsumer {

  private static final Logger LOG = LoggerFactory.getLogger(ItemVisibilityChangedConsumer.class);

  private final SearchIndexQueueDAO _indexQueueDAO;

  public ItemVisibilityChangedConsumer(final SearchIndexQueueDAO indexQueueDAO) {
    _indexQueueDAO = indexQueueDAO;
  }

  @KafkaListener(
      topics = "just.item.visibilityChanged",
      containerFactory = "itemIdStringConsumer",
      groupId = "just.drive.ItemChangedConsumer")
  public void listen(@Header("kafka_receivedMessageKey") final ItemId itemId) {
    LOG.debug(String.format("item changed - %s", itemId));
    // Queues the item's own documents first and then those found through its parents, both as
    // METADATA; nothing goes to the Solr index queue on this path.
    _indexQueueDAO.insertAllDocumentsOfItems(Set.of(itemId), SearchIndexType.METADATA);
    _indexQueueDAO.insertAllDocumentsOfItemParents(Set.of(itemId), SearchIndexType.METADATA);
  }
}
