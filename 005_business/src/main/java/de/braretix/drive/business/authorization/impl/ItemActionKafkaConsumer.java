/*
 * Consumes a topic whose records are keyed by item id and whose values are JSON objects that map
 * action names to condition strings. Each batch is folded into one table of item, action and
 * condition, with the last record for an item winning. The stored actions of every touched item
 * are then replaced, and their read roles are refreshed. A record with a null value or unparseable
 * JSON still counts as a change, so it clears that item's actions.
 */
package de.braretix.drive.business.authorization.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import de.braretix.drive.business.authorization.ItemReadRoleService;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.SubtypeAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.authorization.ItemActionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ItemActionKafkaConsumer extends AbstractKafkaConsumer<String, String> {
    /**
     * Topic that the base class is given in the constructor; visible so tests can build records
     * for it.
     */
    @VisibleForTesting
    static final String TOPIC = "just.item.actions";

    // maps the action names used in the topic to the actions
    private static final ImmutableMap<String, StaticAction> ACTION_MAPPING = FluentIterable
            .from(StaticAction.values()).uniqueIndex(action -> {
                // uniqueIndex builds the map when the class loads, so a StaticAction constant
                // without a case here, or two constants sharing a name, makes class initialization
                // fail. For example, "DRIVE_DOCUMENT_READ" maps to DOCUMENT_READ.
                switch (action) {
                    case DOCUMENT_READ:
                        return "DRIVE_DOCUMENT_READ";
                    case DOCUMENT_WRITE:
                        return "DRIVE_DOCUMENT_WRITE";
                    case SHARE_MANAGE:
                        return "DRIVE_SHARE_MANAGE";
                    case DOCUMENT_READ_PRIVATE:
                        return "DRIVE_DOCUMENT_READ_PRIVATE";
                    default:
                        throw new UnsupportedOperationException("Unexpected Enum value" + action);
                }
            });

    /**
     * Stores the per-item action conditions that each batch replaces.
     */
    private final ItemActionDAO _itemActionDAO;
    /**
     * Recomputes item read roles after their actions have been rewritten.
     */
    private final ItemReadRoleService _itemReadRoleService;

    @Autowired
    public ItemActionKafkaConsumer(KafkaConfigurationProvider kafkaConfigurationProvider,
            TransactionSupport transactionSupport, ItemActionDAO itemActionDAO,
            ItemReadRoleService itemReadRoleService) {
        this(kafkaConfigurationProvider.stringConsumer("just.drive.ItemActionsConsumer"),
                transactionSupport, itemActionDAO, itemReadRoleService);
    }

    /**
     * Takes the consumer directly, so tests can pass their own consumer or null.
     */
    @VisibleForTesting
    ItemActionKafkaConsumer(@Nullable Consumer<String, String> consumer,
            TransactionSupport transactionSupport, ItemActionDAO itemActionDAO,
            ItemReadRoleService itemReadRoleService) {
        super(consumer, transactionSupport, TOPIC);
        _itemActionDAO = itemActionDAO;
        _itemReadRoleService = itemReadRoleService;
    }

    /**
     * Gathers the whole batch before touching the DAO, so each touched item is written once per
     * batch whatever the number of its records.
     */
    @Override
    protected void process(ConsumerRecords<String, String> records,
            java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        ImmutableSet.Builder<ItemId> changedItemsBuilder = ImmutableSet.builder();
        Table<ItemId, Action, String> table = HashBasedTable.create();
        for (ConsumerRecord<String, String> record : records) {// NOSONAR
            processRecord(record, table, changedItemsBuilder);
        }

        ImmutableSet<ItemId> changedItems = changedItemsBuilder.build();
        // When no record had a usable item id, nothing is written.
        if (!changedItems.isEmpty()) {
            // Deleting every touched item's rows before inserting means items whose last record
            // carried no usable entries end up with no actions at all.
            _itemActionDAO.deleteItemActions(changedItems);
            _itemActionDAO.insertItemActions(table);
            // Runs after the insert, so the read roles are computed against the actions just
            // stored, including items that were cleared.
            _itemReadRoleService.updateItemReadRoles(changedItems);
        }
    }

    private void processRecord(ConsumerRecord<String, String> record,
            Table<ItemId, Action, String> toAdd, ImmutableSet.Builder<ItemId> changedItemsBuilder) {
        // Records whose key ItemId.valueOf turns into null are ignored and do not mark anything
        // changed.
        ItemId itemId = ItemId.valueOf(record.key());
        if (itemId == null) {
            return;
        }
        String recordValue = record.value();

        // Marks the item as changed before the value is checked, so a null value works as a
        // delete.
        changedItemsBuilder.add(itemId);
        // Dropping the item's row first makes a later record replace an earlier one in the same
        // batch. For example, {"DRIVE_DOCUMENT_READ":"c"} followed by a null value for the same
        // item leaves no entries for it.
        toAdd.rowMap().remove(itemId);

        if (recordValue == null) {
            return;
        }
        JsonNode value = parseJson(recordValue);
        // A null from parseJson leaves the item marked changed with no entries, so its actions are
        // deleted.
        if (value == null) {
            return;
        }

        Iterator<Map.Entry<String, JsonNode>> fieldIterator = value.fields();
        while (fieldIterator.hasNext()) {// NOSONAR
            Map.Entry<String, JsonNode> entry = fieldIterator.next();
            Action action = parse(entry.getKey());
            // Entries whose condition comes back as null text, such as a JSON null, or whose key
            // parse rejects, are skipped without failing the record.
            String condition = entry.getValue().asText(null);
            if (condition != null && action != null) {
                toAdd.put(itemId, action, condition);
            }
        }
    }

    /**
     * A key without '/' is looked up as-is. Otherwise the text after the first '/' must be a
     * mapped action name and the text before it is the item type. For example,
     * "T/DRIVE_DOCUMENT_WRITE" becomes SubtypeAction(ItemType.valueOf("T"), DOCUMENT_WRITE).
     */
    @CheckForNull
    private static Action parse(String key) {
        int index = key.indexOf('/');
        if (index < 0) {
            return ACTION_MAPPING.get(key);
        } else {
            StaticAction action = ACTION_MAPPING.get(key.substring(index + 1));
            // An unknown action suffix returns null before the type prefix is looked up.
            if (action == null) {
                return null;
            }
            ItemType itemType = ItemType.valueOf(key.substring(0, index));
            return new SubtypeAction(itemType, action);
        }
    }
}
