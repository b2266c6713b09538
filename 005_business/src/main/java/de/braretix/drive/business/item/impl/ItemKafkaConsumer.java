/*
 * Consumes the item topic and turns one polled batch into item writes. Each record is a key and a
 * JSON value; a null value deletes the item. processRecord folds the records into three
 * collections shared across the batch: ids to delete, items to store and admins per item. process
 * then applies them through ItemWriteService, ItemActionDAO and ChangeModificationService and
 * posts a visibility event. All of this runs inside the transaction that AbstractKafkaConsumer
 * opens before committing offsets.
 */
package de.braretix.drive.business.item.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.authorization.ItemActionDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ItemKafkaConsumer extends AbstractKafkaConsumer<String, String>
{
	static final String TOPIC = "just.items";

	private final ItemWriteService _itemWriteService;
	private final ItemActionDAO _itemActionDao;
	private final EventBus _eventBus;
	private final ChangeModificationService _changeModificationService;

	@Autowired
	public ItemKafkaConsumer(
		KafkaConfigurationProvider kafkaConfigurationProvider,
		TransactionSupport transactionSupport, ItemWriteService itemWriteService, ItemActionDAO itemActionDao,
		EventBus eventBus, ChangeModificationService changeModificationService)
	{
		// stringConsumer may return null, and AbstractKafkaConsumer.start then logs a warning and
		// starts no thread.
		this(
			kafkaConfigurationProvider.stringConsumer("just.drive.ItemConsumer"), transactionSupport,
			itemWriteService, itemActionDao, eventBus, changeModificationService);
	}

	@VisibleForTesting
	ItemKafkaConsumer(
		@Nullable Consumer<String, String> consumer, TransactionSupport transactionSupport,
		ItemWriteService itemWriteService, ItemActionDAO itemActionDao, EventBus eventBus,
		ChangeModificationService changeModificationService)
	{
		super(consumer, transactionSupport, TOPIC);
		_itemWriteService = itemWriteService;
		_itemActionDao = itemActionDao;
		_eventBus = eventBus;
		_changeModificationService = changeModificationService;
	}

	@Override
	protected void process(
		ConsumerRecords<String, String> records, java.util.function.Consumer<Runnable> afterCommitCallbackConsumer)
	{
		// Records are folded in order, so the last record for a key wins: a put followed by a
		// tombstone for item A leaves A only in deletes, and a tombstone followed by a put leaves
		// A only in items.
		HashSet<ItemId> deletes = new HashSet<>();
		HashMap<ItemId, ItemCreateModel> items = new HashMap<>();
		HashMap<ItemId, PersonId> admins = new HashMap<>();
		records.forEach(
			record -> this.processRecord(record, deletes, items, admins));
		// Deletes are applied before stores, but the two sets never share an id, because
		// processRecord removes an id from one set whenever it adds it to the other.
		_itemWriteService.markAsDeleted(deletes);
		_itemWriteService.storeItem(items);
		_itemActionDao.deleteItemActions(deletes);
		_changeModificationService.createRootFoldersIfNecessary(admins);
		// The event is posted inside the transaction, not through afterCommitCallbackConsumer, so
		// it is posted even if the database or Kafka commit later fails.
		_eventBus.post(new ItemVisibilitiesChangedEvent(Sets.union(deletes,
			items.keySet())));
	}

	private void processRecord(
		ConsumerRecord<String, String> record, HashSet<ItemId> deleteBuilder,
		HashMap<ItemId, ItemCreateModel> items, HashMap<ItemId, PersonId> admins)
	{
		// Records whose key yields no ItemId are skipped silently.
		ItemId itemId = ItemId.valueOf(record.key());
		if (itemId == null)
		{
			return;
		}

		String value = record.value();
		// A null value is a tombstone and cancels any earlier store or admin entry for the same id
		// in this batch.
		if (value == null)
		{
			deleteBuilder.add(itemId);
			items.remove(itemId);
			admins.remove(itemId);
			return;
		}

		// Unparseable JSON is logged by parseJson, and the record is dropped without touching
		// earlier entries for the same id.
		JsonNode json = parseJson(value);
		if (json == null)
		{
			return;
		}
		// Missing fields get defaults: the name is "", newVersionPublic is true, and the parent is
		// null when absent or not a valid ItemId.
		String name = parseString(json, "name").or("");
		boolean newVersionPublic = parseBoolean(json, "newVersionPublic", true);
		ItemId parentId = parseItemId(json, "parent").orNull();

		items.put(itemId, new ItemCreateModel(itemId, name, parentId, newVersionPublic));
		deleteBuilder.remove(itemId);

		// An admin is recorded only when the admin field parses to a PersonId; a later record
		// without an admin does not remove an earlier admin entry for the same id.
		Optional<PersonId> admin = PersonId.parse(parseString(json, "admin").orNull());
		if (admin.isPresent())
		{
			admins.put(itemId, admin.get());
		}
	}
}
