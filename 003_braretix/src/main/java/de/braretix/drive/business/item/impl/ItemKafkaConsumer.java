/*
 * Consumes batches of string records from the items topic and folds each record, keyed by item id,
 * into three batch-local collections: ids to delete, item create models to store, and admin
 * persons per item. processRecord mutates the collections that process creates, so the last valid
 * record for an id in a batch decides its fate. After the whole batch is folded, process marks
 * deletions, stores items, creates root folders for admins and posts one visibility event. The
 * Spring constructor builds a string consumer from the configuration provider and delegates to the
 * package-visible constructor, which also accepts a nullable consumer.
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
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemKafkaConsumer extends AbstractKafkaConsumer<String, String> {

    static final String TOPIC = "just.items";
    private static final Logger LOG = LoggerFactory.getLogger(ItemKafkaConsumer.class);

    private final ItemWriteService _itemWriteService;
    private final EventBus _eventBus;
    private final ChangeModificationService _changeModificationService;

    @Autowired
    public ItemKafkaConsumer(
            final KafkaConfigurationProvider kafkaConfigurationProvider,
            final TransactionSupport transactionSupport,
            final ItemWriteService itemWriteService,
            final EventBus eventBus,
            final ChangeModificationService changeModificationService) {
        this(
                kafkaConfigurationProvider.stringConsumer("just.drive.ItemConsumer"),
                transactionSupport,
                itemWriteService,
                eventBus,
                changeModificationService);
    }

    @VisibleForTesting
    ItemKafkaConsumer(
            final @Nullable Consumer<String, String> consumer,
            final TransactionSupport transactionSupport,
            final ItemWriteService itemWriteService,
            final EventBus eventBus,
            final ChangeModificationService changeModificationService) {
        super(consumer, transactionSupport, TOPIC);
        _itemWriteService = itemWriteService;
        _eventBus = eventBus;
        _changeModificationService = changeModificationService;
    }

    @Override
    protected void process(
            final ConsumerRecords<String, String> records, final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        // The two branches of processRecord each remove the id from the other collection, so an id
        // ends up in either deletes or items, never both.
        final HashSet<ItemId> deletes = new HashSet<>();
        final HashMap<ItemId, ItemCreateModel> items = new HashMap<>();
        final HashMap<ItemId, PersonId> admins = new HashMap<>();
        records.forEach(record -> processRecord(record, deletes, items, admins));
        _itemWriteService.markAsDeleted(deletes);
        _itemWriteService.storeItem(items);
        _changeModificationService.createRootFoldersIfNecessary(admins);
        // The event covers deleted and stored ids together; for example, a batch with a tombstone
        // for A and a create for B posts {A, B}.
        _eventBus.post(new ItemVisibilitiesChangedEvent(Sets.union(deletes, items.keySet())));
    }

    private void processRecord(
            final ConsumerRecord<String, String> record,
            final HashSet<ItemId> deleteBuilder,
            final HashMap<ItemId, ItemCreateModel> items,
            final HashMap<ItemId, PersonId> admins) {
        // A key that ItemId.valueOf turns into null skips the record entirely.
        final ItemId itemId = ItemId.valueOf(record.key());
        if (itemId == null) {
            return;
        }
        final var value = record.value();
        // A null value is a tombstone: it overrides any earlier create for the same id in this
        // batch and drops its pending admin.
        if (value == null) {
            deleteBuilder.add(itemId);
            items.remove(itemId);
            admins.remove(itemId);
            return;
        }
        // A null parse result skips the record, leaving any earlier entry for this id in the batch
        // unchanged.
        final JsonNode json = parseJson(value);
        if (json == null) {
            return;
        }
        // A missing name becomes the empty string, but a missing tenant id rejects the record.
        final var name = parseString(json, "name").or("");
        final var tenantId = parseTenantId(json);
        if (tenantId.isEmpty()) {
            LOG.warn("Could not parse item {} from Kafka topic. TenantId is missing.", itemId);
            return;
        }
        items.put(itemId, new ItemCreateModel(itemId, name, tenantId.get()));
        // A create after a tombstone cancels the delete; for example, tombstone then create for A
        // stores A and leaves it out of deletes.
        deleteBuilder.remove(itemId);
        // The admin is optional, and a later record without one keeps any admin an earlier record
        // put for the same id.
        final var admin = PersonId.parse(parseString(json, "admin").orNull());
        admin.ifPresent(personId -> admins.put(itemId, personId));
    }
}
