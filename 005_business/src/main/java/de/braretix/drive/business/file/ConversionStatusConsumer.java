/*
 * Consumes conversion status messages from a Kafka topic and copies each reported task status onto
 * the matching stored preview record. The public constructor builds a model consumer with the
 * conversion status deserializer and delegates to the package-private constructor, which tests can
 * call with their own consumer. The base class drives polling and hands each batch to process.
 * Each record's preview is looked up and then updated through FilePreviewService, and records
 * whose preview is no longer stored are logged and skipped.
 */
package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.judoclient.conversionstatus.ConversionStatusKafkaSerde;
import de.braretix.judoclient.model.ConversionStatus;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ConversionStatusConsumer extends AbstractKafkaConsumer<String, ConversionStatus> {
    private static final Logger LOG = LoggerFactory.getLogger(ConversionStatusConsumer.class);
    private final FilePreviewService _filePreviewService;

    @Autowired
    @SuppressWarnings("ConstantConditions")
    public ConversionStatusConsumer(KafkaConfigurationProvider kafkaConfigurationProvider,
                                    TransactionSupport transactionSupport, FilePreviewService filePreviewService) {
        // The string given to modelConsumer here is separate from the topic name, which the other
        // constructor passes to the base class.
        this(kafkaConfigurationProvider.modelConsumer("just.drive.ConversionStatusConsumer",
                ConversionStatusKafkaSerde.getInstance().deserializer()),
                transactionSupport, filePreviewService);
    }

    @VisibleForTesting
    ConversionStatusConsumer(@Nullable Consumer<String, ConversionStatus> consumer,
                             TransactionSupport transactionSupport, FilePreviewService filePreviewService) {
        // Topic the base class reads from; the consumer argument may be null, as its annotation
        // allows.
        super(consumer, transactionSupport, "just.documents.conversion.status");
        _filePreviewService = filePreviewService;
    }

    @Override
    protected void process(ConsumerRecords<String, ConversionStatus> records,
                           java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        // The after-commit callback sink is not used. Records are handled one at a time in batch
        // order, and an exception from one record stops the rest of the batch in this call.
        records.forEach(this::processRecord);
    }

    private void processRecord(ConsumerRecord<String, ConversionStatus> record) {
        ConversionStatus conversionStatus = record.value();
        // The status id is wrapped as a PreviewId so it can be matched against stored preview
        // rows.
        PreviewId previewId = new PreviewId(conversionStatus.getId());

        FilePreviewInfoBO filePreviewInfoBO = _filePreviewService.getPreviewInfosByPreviewId(ImmutableSet.of(previewId))
                .get(previewId);

        if (filePreviewInfoBO == null) {
            LOG.warn("Received update for preview ({}) that is no longer in the database.", previewId);
            return;
        }

        // The task status is mapped by constant name: a task status that prints as X becomes the
        // FilePreviewStatus constant named X, and valueOf throws IllegalArgumentException if no
        // such constant exists.
        _filePreviewService.updateStatus(filePreviewInfoBO,
                FilePreviewStatus.valueOf(conversionStatus.getTaskStatus().toString()));
    }
}
