/*
 * Applies item migrations announced on a Kafka topic, where each record's key is the old ItemId
 * and its value the new one. For each record the DAO first moves stored data from the old id to
 * the new one. Only then is metadata reindexing queued for every document of the new item. Because
 * migrate runs first, a failed migration never queues reindexing.
 */
package de.braretix.drive.business.migration;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.migration.ItemMigrationDAO;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexType;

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
public class ItemMigrationConsumer
{
	private static final Logger LOG = LoggerFactory.getLogger(ItemMigrationConsumer.class);

	private static final String TOPIC = "just.migration.item";

	private final ItemMigrationDAO _itemMigrationDAO;
	private final SearchIndexQueueDAO _indexQueueDAO;

	public ItemMigrationConsumer(final ItemMigrationDAO attachmentDAO, final SearchIndexQueueDAO indexQueueDAO)
	{
		_itemMigrationDAO = attachmentDAO;
		_indexQueueDAO = indexQueueDAO;
	}

	/**
	 * The received-key header carries the record key, so originalId comes from the key and
	 * migratedId from the value, both decoded through the named container factory.
	 */
	@KafkaListener(topics = TOPIC, containerFactory = "itemIdItemIdConsumer", groupId = "just.drive.ItemMigrationConsumer")
	public void listen(@Header("kafka_receivedMessageKey") final ItemId originalId, @Payload final ItemId migratedId)
	{
		try
		{
			_itemMigrationDAO.migrate(originalId, migratedId);
			LOG.debug(String.format("Migrated ItemId from %s to %s", originalId, migratedId));
			// A one-element set is passed because the queue DAO accepts several items at once;
			// only METADATA indexing is requested.
			_indexQueueDAO.insertAllDocumentsOfItems(Set.of(migratedId), SearchIndexType.METADATA);
		}
		catch (final IllegalArgumentException e)
		{
			LOG.error(String.format("Migration of ItemId failed. Original ID: %s, Migrated ID: %s", originalId, migratedId), e);
		}
	}
}
