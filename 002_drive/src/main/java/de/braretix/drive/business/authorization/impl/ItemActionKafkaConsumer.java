/*
 * Reads item-action records from a Kafka topic and rewrites the stored actions of each item named
 * in a batch. process runs processRecord on every record, which fills a shared table of item,
 * action and condition plus a set of touched items. parse turns each JSON field name into a static
 * or subtype action through ACTION_MAPPING. After the batch, the touched items' stored actions are
 * deleted, the collected ones inserted and their read roles recomputed, so a record replaces an
 * item's whole action set.
 */
package de.braretix.drive.business.authorization.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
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
	@VisibleForTesting
	static final String TOPIC = "just.item.actions";

	/**
	 * Maps wire names to actions, e.g. "DRIVE_DOCUMENT_READ" to DOCUMENT_READ. It is built at
	 * class initialization: a StaticAction with no case below throws there, and duplicate names
	 * make uniqueIndex fail, so each new constant needs its own distinct case.
	 */
	private static final ImmutableMap<String, StaticAction> ACTION_MAPPING;
	static {
		ACTION_MAPPING = FluentIterable.from(StaticAction.values())
				.uniqueIndex(new Function<StaticAction, String>() {
					@Override
					public String apply(final StaticAction action) {
						switch (action) {
						case DOCUMENT_READ:
							return "DRIVE_DOCUMENT_READ";

						case DOCUMENT_WRITE:
							return "DRIVE_DOCUMENT_WRITE";

						case SHARE_MANAGE:
							return "DRIVE_SHARE_MANAGE";

						case DOCUMENT_READ_PRIVATE:
							return "DRIVE_DOCUMENT_READ_PRIVATE";

						case DOCUMENT_DELETE:
							return "DRIVE_DOCUMENT_DELETE";

						case DOCUMENT_DELETE_BY_OWNER:
							return "DRIVE_DOCUMENT_DELETE_BY_OWNER";

						case DOCUMENT_DOWNLOAD:
							return "DRIVE_DOCUMENT_DOWNLOAD";

						default:
							throw new UnsupportedOperationException("Unexpected Enum value" + action);
						}
					}
				});
	}

	private final ItemActionDAO _itemActionDAO;
	private final ItemReadRoleService _itemReadRoleService;

	@Autowired
	public ItemActionKafkaConsumer(final KafkaConfigurationProvider kafkaConfigurationProvider,
			final TransactionSupport transactionSupport, final ItemActionDAO itemActionDAO,
			final ItemReadRoleService itemReadRoleService) {
		// The consumer comes from the configuration provider under the name
		// "just.drive.ItemActionsConsumer".
		this(kafkaConfigurationProvider.stringConsumer("just.drive.ItemActionsConsumer"),
				transactionSupport, itemActionDAO, itemReadRoleService);
	}

	@VisibleForTesting
	ItemActionKafkaConsumer(@Nullable final Consumer<String, String> consumer,
			final TransactionSupport transactionSupport, final ItemActionDAO itemActionDAO,
			final ItemReadRoleService itemReadRoleService) {
		super(consumer, transactionSupport, TOPIC);

		_itemActionDAO = itemActionDAO;
		_itemReadRoleService = itemReadRoleService;
	}

	@Override
	protected void process(final ConsumerRecords<String, String> records,
			final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
		final ImmutableSet.Builder<ItemId> changedItemsBuilder = ImmutableSet.builder();
		final Table<ItemId, Action, String> toAdd = HashBasedTable.create();

		for (final ConsumerRecord<String, String> r : records) {
			processRecord(r, toAdd, changedItemsBuilder);
		}

		final ImmutableSet<ItemId> changedItems = changedItemsBuilder.build();

		// Deleting before inserting makes the inserted rows replace what the items had.
		if (!changedItems.isEmpty()) {
			_itemActionDAO.deleteItemActions(changedItems);
			_itemActionDAO.insertItemActions(toAdd);
			_itemReadRoleService.updateItemReadRoles(changedItems);
		}
	}

	private void processRecord(final ConsumerRecord<String, String> record,
			final Table<ItemId, Action, String> toAdd, final ImmutableSet.Builder<ItemId> changedItemsBuilder) {
		// A key that yields no ItemId skips the record and leaves that item's stored actions
		// untouched.
		final ItemId itemId = ItemId.valueOf(record.key());
		if (itemId == null) {
			return;
		}

		String recordValue = record.value();

		// Marking the item changed and dropping its earlier row lets the last record for an item
		// in the batch win.
		changedItemsBuilder.add(itemId);
		toAdd.rowMap().remove(itemId);

		// A null value still counts as a change, so the item ends with all its actions deleted and
		// none inserted.
		if (recordValue == null) {
			return;
		}

		final JsonNode value = parseJson(recordValue);
		if (value == null) {
			return;
		}

		final Iterator<Map.Entry<String, JsonNode>> fit = value.fields();
		while (fit.hasNext()) {
			final Map.Entry<String, JsonNode> e = fit.next();

			final Action action = parse(e.getKey());
			// A JSON null gives a null condition; such fields, and names mapping to no action, are
			// dropped.
			final String condition = e.getValue().asText(null);

			if ((condition != null) && (action != null)) {
				toAdd.put(itemId, action, condition);
			}
		}
	}

	/**
	 * Returns null when the action part is unknown. A key splits at its first slash:
	 * "X/DRIVE_DOCUMENT_WRITE" gives a SubtypeAction of ItemType.valueOf("X") and DOCUMENT_WRITE,
	 * while a key without a slash is a plain static action.
	 */
	@CheckForNull
	private static Action parse(final String key) {
		int index = key.indexOf('/');
		if (index < 0) {
			return ACTION_MAPPING.get(key);
		}

		final StaticAction action = ACTION_MAPPING.get(key.substring(index + 1));
		if (action == null) {
			return null;
		}

		final ItemType itemType = ItemType.valueOf(key.substring(0, index));

		return new SubtypeAction(itemType, action);
	}
}
