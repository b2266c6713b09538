/*
 * Consumes the change-version topic in batches: each record's key becomes a DocumentVersionId and
 * its JSON value fills a ChangeVersionUpdateModel with first published date, expiration date,
 * first published version and first version. process builds one map per batch through
 * processRecord and hands it to ChangeModificationService in a single call. The package-private
 * constructor takes a ready consumer, which may be null, so tests can drive processing without one
 * built from KafkaConfigurationProvider.
 */
package de.braretix.drive.business.change.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveChangeVersionConsumer extends AbstractKafkaConsumer<String, String>
{
    @VisibleForTesting
    static final String TOPIC = "just.change.version";

    /**
     * Field names looked up in each record's JSON value; they are visible to tests so these can
     * build matching payloads.
     */
    @VisibleForTesting
    static final String EXPIRATION_DATE = "expirationDate";

    @VisibleForTesting
    static final String FIRST_PUBLISHED_DATE = "firstPublishedDate";

    @VisibleForTesting
    static final String FIRST_PUBLISHED_VERSION = "firstPublishedVersion";

    @VisibleForTesting
    static final String FIRST_VERSION = "firstVersion";

    /**
     * Math.min(10, 10) is simply 10; the production constructor passes this value with the
     * consumer name to stringConsumer.
     */
    private static final int CHUNK_SIZE = Math.min(10, 10);

    private final ChangeModificationService _changeModificationService;

    @Autowired
    public DriveChangeVersionConsumer(final KafkaConfigurationProvider configurationProvider,
            final TransactionSupport transactionSupport, final ChangeModificationService changeModificationService)
    {
        this(
                configurationProvider.stringConsumer("just.drive.DriveChangeVersionConsumer", CHUNK_SIZE),
                transactionSupport, changeModificationService);
    }

    @VisibleForTesting
    DriveChangeVersionConsumer(@Nullable final Consumer<String, String> consumer,
            final TransactionSupport transactionSupport, final ChangeModificationService changeModificationService)
    {
        super(consumer, transactionSupport, TOPIC);

        _changeModificationService = changeModificationService;
    }

    @Override
    protected void process(final ConsumerRecords<String, String> records,
            final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer)
    {
        // Keyed by version id: if a batch holds several records with the same key, HashMap.put
        // keeps only the model from the last one processed.
        final Map<DocumentVersionId, ChangeVersionUpdateModel> result = new HashMap<>();
        for (final ConsumerRecord<String, String> record : records)
        {
            processRecord(record, result);
        }
        // Called once per batch, also with an empty map when the batch has no records; the
        // after-commit callback consumer is passed through unchanged.
        _changeModificationService.updateChangeVersions(result, afterCommitCallbackConsumer);
    }

    void processRecord(final ConsumerRecord<String, String> record,
            final Map<DocumentVersionId, ChangeVersionUpdateModel> result)
    {
        final DocumentVersionId change = new DocumentVersionId(record.key());
        final ChangeVersionUpdateModel.ChangeVersionUpdateModelBuilder builder = ChangeVersionUpdateModel.builder(change);
        final String value = record.value();
        // A record with a null value still produces an entry, built with only the id and none of
        // the four fields set.
        if (value != null)
        {
            final JsonNode json = parseJson(value);
            builder.setFirstPublishedDate(parseDate(json, FIRST_PUBLISHED_DATE).orNull());
            builder.setExpirationDate(parseDate(json, EXPIRATION_DATE).orNull());
            // Versions are trimmed and an absent value stays null, so " 3 " is stored as "3".
            builder.setFirstPublishedVersion(
                    parseString(json, FIRST_PUBLISHED_VERSION).transform(String::trim).orNull());
            builder.setFirstVersion(parseString(json, FIRST_VERSION).transform(String::trim).orNull());
        }
        result.put(change, builder.build());
    }
}
