/*
 * Consumes a Kafka topic whose records map a numeric conversation id (key) to a UUID-based one
 * (value). It rewrites stored rows from the old id to the new one and then queues the migrated
 * items for metadata re-indexing. The base class is given the string consumer, transaction support
 * and topic, and each batch of records arrives in process. The after-commit callback parameter is
 * not used here. A record whose key or value fails the type and format checks is logged and
 * skipped, and the rest of the batch still goes through.
 */
package de.braretix.drive.business.migrationconversation;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.conversationmigration.ConversationMigrationDAO;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class MigrationTopicConsumer extends AbstractKafkaConsumer<String, String> {
  public static final String TOPIC = "just.drive.conversationidmigration";
  private static final Logger LOG = LoggerFactory.getLogger(MigrationTopicConsumer.class);
  /**
   * Matches only the prefix, a comma and digits, e.g. "CONVERSATION,42".
   */
  private static final Pattern OLD_CONVERSATION_ID_PATTERN = Pattern.compile("^CONVERSATION,\\d+$");
  /**
   * Requires the hex 8-4-4-4-12 UUID layout after the prefix, in either letter case, e.g.
   * "CONVERSATION,123e4567-e89b-12d3-a456-426614174000".
   */
  private static final Pattern NEW_CONVERSATION_ID_PATTERN = Pattern.compile("^CONVERSATION,[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$");
  private final ConversationMigrationDAO _dao;
  private final SearchIndexQueueDAO _indexQueueDAO;

  @Autowired
  public MigrationTopicConsumer(final KafkaConfigurationProvider kafkaConfigurationProvider,
      final TransactionSupport transactionSupport,
      final ConversationMigrationDAO dao,
      final SearchIndexQueueDAO indexQueueDAO) {
    super(kafkaConfigurationProvider.stringConsumer("just.drive.MigrationTopicConsumer"), transactionSupport,
        TOPIC);
    this._dao = dao;
    this._indexQueueDAO = indexQueueDAO;
  }

  @Override
  protected void process(final ConsumerRecords<String, String> records, final Consumer<Runnable> afterCommitCallbackConsumer) {
    // Collects only ids that were passed to migrate. Being a set, it drops duplicates when one
    // target appears twice in a batch.
    ImmutableSet.Builder<ItemId> processedIds = ImmutableSet.builderWithExpectedSize(records.count());
    for (ConsumerRecord<String, String> migration : records) {
      ItemId originalId = ItemId.valueOf(migration.key());
      ItemId migratedId = ItemId.valueOf(migration.value());
      // Both the parsed id and the raw key string are checked. The null check covers keys that
      // ItemId.valueOf does not turn into an id, and the regex pins the exact numeric form.
      if (originalId != null && originalId.getType() == ItemType.CONVERSATION
          && OLD_CONVERSATION_ID_PATTERN.matcher(migration.key()).matches()) {
        if (migratedId != null && migratedId.getType() == ItemType.CONVERSATION
            && NEW_CONVERSATION_ID_PATTERN.matcher(migration.value()).matches()) {
          this._dao.migrate(originalId, migratedId);
          processedIds.add(migratedId);
        } else {
          LOG.warn("Migrated conversation id {} not valid for migration. Only CONVERSATION,%uuid% is allowed.", migratedId);
        }
      } else {
        LOG.warn("Original conversation id {} not valid for migration. Only CONVERSATION,%long% is allowed.", originalId);
      }
    }

    // Runs once per batch, after every record has been handled, and runs even when no record
    // qualified and the set is empty.
    this._indexQueueDAO.insertAllDocumentsOfItems(processedIds.build(), SearchIndexType.METADATA);
  }
}
