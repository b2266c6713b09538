/*
 * Applies conversion status messages from Kafka to stored file previews. The base class hands each
 * polled batch to process, which walks the records one by one. For each record the status ID
 * becomes a PreviewId and the preview is looked up. A missing preview is logged and skipped;
 * otherwise its status is set from the message's task status.
 */
package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.judo.judoclient.conversionstatus.ConversionStatusKafkaSerde;
import de.braretix.drive.business.judo.judoclient.model.ConversionStatus;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of a {@link org.apache.kafka.clients.consumer.KafkaConsumer} for status updates of converted files.
 */
@Service
public class ConversionStatusConsumer extends AbstractKafkaConsumer<String, ConversionStatus> {
    private static final Logger LOG = LoggerFactory.getLogger(ConversionStatusConsumer.class);

    private final FilePreviewService _filePreviewService;

    @Autowired
    public ConversionStatusConsumer(final KafkaConfigurationProvider kafkaConfigurationProvider,
                                    final TransactionSupport transactionSupport,
                                    final FilePreviewService filePreviewService) {
        // Builds the real Kafka consumer, with values decoded by ConversionStatusKafkaSerde, and
        // delegates to the package-private constructor.
        this(kafkaConfigurationProvider
                        .modelConsumer("just.drive.ConversionStatusConsumer", ConversionStatusKafkaSerde.getInstance().deserializer()),
                transactionSupport,
                filePreviewService);
    }

    /**
     * Lets tests inject their own consumer, or null, in place of one built by the provider.
     */
    @VisibleForTesting
    ConversionStatusConsumer(@Nullable final Consumer<String, ConversionStatus> consumer,
                             final TransactionSupport transactionSupport,
                             final FilePreviewService filePreviewService) {
        super(consumer, transactionSupport, "just.documents.conversion.status");
        _filePreviewService = filePreviewService;
    }

    @Override
    protected void process(final ConsumerRecords<String, ConversionStatus> records,
                           final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        // Records are handled in iteration order; an exception from one record propagates and
        // leaves the rest of the batch unprocessed here.
        records.forEach(this::processRecord);
    }

    private void processRecord(final ConsumerRecord<String, ConversionStatus> record) {
        final ConversionStatus conversionStatus = record.value();

        // Do a quick check if the referenced previewId exists
        final PreviewId previewId = new PreviewId(conversionStatus.getId());
        // Batch lookup with a single ID; get returns null when the returned map has no entry for
        // it.
        final FilePreviewInfoBO filePreviewInfoBO = _filePreviewService.getPreviewInfosByPreviewId(ImmutableSet.of(previewId))
                .get(previewId);

        // A preview deleted since conversion started only produces a warning, so a stale message
        // does not fail the batch.
        if (filePreviewInfoBO == null) {
            LOG.warn("Received update for preview ({}) that is no longer in the database.", previewId);
            return;
        }
        // Maps the status by name: the task status's toString must exactly match a
        // FilePreviewStatus constant, or valueOf throws IllegalArgumentException.
        _filePreviewService.updateStatus(filePreviewInfoBO, FilePreviewStatus.valueOf(conversionStatus.getTaskStatus().toString()));
    }
}
