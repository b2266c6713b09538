/*
 * Keeps chat visibility in step with conversation participation records: each record key names a
 * participant and a conversation item, and a value of "t" grants that person visibility of the
 * item while any other value revokes it. process folds a batch into add and remove multimaps,
 * writes both through ChatVisibilityDAO, and then asks ItemReadRoleService to update read roles
 * for the items touched in the batch. Records whose key does not match the expected form are
 * skipped.
 */
package de.braretix.drive.business.chat.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.drive.business.authorization.ItemReadRoleService;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.authorization.ChatVisibilityDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ChatVisibilityChangesConsumer extends AbstractKafkaConsumer<String, String>
{
    static final String TOPIC_NAME = "just.chat.participants";

    /**
     * Only the exact value "t" counts as being added; any other value, null included, is handled
     * as a removal.
     */
    private static final String ADDED_TO_CONVERSATION_VALUE = "t";

    /**
     * For a key such as "42@CONVERSATION,7" group 1 is "42", parsed as the person id, and group 2
     * is "CONVERSATION,7", used whole as the item id.
     */
    private static final Pattern RECORD_PATTERN = Pattern.compile("(\\d*)@(CONVERSATION,\\d*)");

    private final ChatVisibilityDAO _chatVisibilityDAO;

    private final ItemReadRoleService _itemReadRoleService;

    @Autowired
    public ChatVisibilityChangesConsumer(final KafkaConfigurationProvider configurationProvider,
            final TransactionSupport transactionSupport, final ChatVisibilityDAO chatVisibilityDAO,
            final ItemReadRoleService itemReadRoleService)
    {
        this(
                configurationProvider.stringConsumer("just.drive.ChatVisibilityChangesConsumer"),
                transactionSupport, chatVisibilityDAO, itemReadRoleService);
    }

    @VisibleForTesting
    ChatVisibilityChangesConsumer(@Nullable final Consumer<String, String> consumer,
            final TransactionSupport transactionSupport, final ChatVisibilityDAO chatVisibilityDAO,
            final ItemReadRoleService itemReadRoleService)
    {
        super(consumer, transactionSupport, TOPIC_NAME);

        _chatVisibilityDAO = chatVisibilityDAO;
        _itemReadRoleService = itemReadRoleService;
    }

    @Override
    protected void process(final ConsumerRecords<String, String> records,
            final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer)
    {
        // Together these hold the net outcome per item and person for the whole batch, so the DAO
        // is called once per direction instead of once per record.
        final HashMultimap<ItemId, PersonId> addVisibilities = HashMultimap.create();
        final HashMultimap<ItemId, PersonId> removeVisibilities = HashMultimap.create();

        for (final ConsumerRecord<String, String> record : records)
        {
            // A null key becomes the empty string, which cannot match because the pattern needs
            // the @ separator, so the record is skipped.
            final Matcher matcher = RECORD_PATTERN.matcher(Strings.nullToEmpty(record.key()));

            if (matcher.matches())
            {
                final PersonId participantId = new PersonId(Long.parseLong(matcher.group(1)));
                final ItemId itemId = new ItemId(matcher.group(2));

                if (ADDED_TO_CONVERSATION_VALUE.equals(record.value()))
                {
                    addVisibilities.put(itemId, participantId);
                    // Removing the pair from the opposite map lets the last record for that pair
                    // in the batch win: an add followed by a removal leaves only the removal, and
                    // the two maps never share a pair.
                    removeVisibilities.remove(itemId, participantId);
                }
                else
                {
                    removeVisibilities.put(itemId, participantId);
                    addVisibilities.remove(itemId, participantId);
                }
            }
        }

        // Because the two maps never share a pair, the order of these calls does not decide the
        // outcome for any single pair.
        _chatVisibilityDAO.addVisibilities(addVisibilities);
        _chatVisibilityDAO.removeVisibilities(removeVisibilities);

        // Sets.union is a view over both key sets and is copied here; an item counts as changed
        // whether it gained or lost participants, e.g. adds for item A and removals for item B
        // give {A, B}.
        final ImmutableSet<ItemId> changedItems = ImmutableSet.copyOf(Sets.union(addVisibilities.keySet(), removeVisibilities.keySet()));
        _itemReadRoleService.updateItemReadRoles(changedItems);
    }
}
