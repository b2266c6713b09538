/*
 * Publishes search index requests for documents to three Kafka topics that share one prefix. The
 * record key is a fixed marker plus the document's UUID. The value is empty except on the content
 * topic, where it carries the storage id. Sending is asynchronous: failures are only logged in a
 * callback and never reach the caller. Without a producer bean every publish does nothing.
 */
package de.braretix.drive.batch.search.impl;

import de.braretix.drive.batch.search.SearchIndexPublisher;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link SearchIndexPublisher}.
 */
@ParametersAreNonnullByDefault
@Service("batchSearchIndexPublisher")
public class SearchIndexPublisherImpl implements SearchIndexPublisher {

    private static final Logger LOG
            = LoggerFactory.getLogger(SearchIndexPublisherImpl.class);

    private static final String TOPIC_PREFIX = "just.search.index.";

    static final String SUBSCRIBERS_TOPIC = TOPIC_PREFIX + "subscribers";

    static final String PARENTS_TOPIC = TOPIC_PREFIX + "parents";

    static final String CONTENT_TOPIC = TOPIC_PREFIX + "content";

    /**
     * Upper bound for content indexing, taken from a property that defaults to 50000000.
     */
    private final long _maxFileSize;

    private final Producer<String, String> _producer;

    /**
     * Create the publisher. The producer may be null. Then messages are discarded.
     * @param producer kafka producer
     * @param maxFileSize max file size to send for indexing content
     */
    @Autowired
    public SearchIndexPublisherImpl(
            @Nullable
            @Qualifier("KAFKA_STRING_PRODUCER")
            final Producer<String, String> producer,
            @Value("${just.drive.contextExtractor.maxInputLength:50000000}")
            final long maxFileSize) {
        _maxFileSize = maxFileSize;
        _producer = producer;
    }

    @Override
    public void publishIndexSubscribers(final DocumentId documentId) {
        send(documentId, SUBSCRIBERS_TOPIC);
    }

    @Override
    public void publishIndexParents(final DocumentId documentId) {
        send(documentId, PARENTS_TOPIC);
    }

    @Override
    public void publishIndexContent(final DocumentId documentId,
            final StorageId storageId,
            final long fileSize) {
        // The comparison is strict: with the default bound, a file of exactly 50000000 is skipped
        // without any log entry.
        if (fileSize < _maxFileSize) {
            send(documentId, CONTENT_TOPIC, storageId.getId());
        }
    }

    private void send(final DocumentId documentId, final String topic) {
        send(documentId, topic, "");
    }

    /**
     * A null producer makes this a silent no-op. Otherwise the method returns once the record is
     * handed to the producer, before Kafka confirms it.
     */
    private void send(final DocumentId documentId, final String topic,
            final String value) {
        if (_producer != null) {
            // Every record for a document uses the same key on a topic, so under the default
            // partitioner those records land in one partition and keep their order.
            _producer.send(
                    new ProducerRecord<>(topic,
                            "DRIVE_DOCUMENT," + documentId.toUUIDString(),
                            value),
                    (metadata, exception) -> {
                        if (exception != null) {
                            LOG.error("Could not publish index of document "
                                    + documentId + " to topic " + topic, exception);
                        }
                    });
        }
    }
}
