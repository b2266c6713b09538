/*
 * Announces search index work for a document by sending Kafka records to one of three topics that
 * share a common prefix. Every record is keyed by a fixed marker and the document's UUID;
 * subscriber and parent notices carry an empty value, while content notices carry the storage id.
 * Sending is asynchronous, and a failure is only logged by the callback.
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
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class SearchIndexPublisherImpl
        implements
            SearchIndexPublisher {
    private static final Logger LOG =
            LoggerFactory.getLogger(SearchIndexPublisherImpl.class);

    private static final String TOPIC_PREFIX = "just.search.index.";

    static final String SUBSCRIBERS_TOPIC = TOPIC_PREFIX + "subscribers";

    static final String PARENTS_TOPIC = TOPIC_PREFIX + "parents";

    static final String CONTENT_TOPIC = TOPIC_PREFIX + "content";

    /**
     * May be null when no producer bean is qualified as shown; every publish call then does
     * nothing and reports nothing.
     */
    private final Producer<String, String> _producer;

    @Autowired
    public SearchIndexPublisherImpl(
            @Nullable @Qualifier("KAFKA_STRING_PRODUCER") Producer<String, String> producer) {
        _producer = producer;
    }

    @Override
    public void publishIndexSubscribers(DocumentId documentId) {
        send(documentId, SUBSCRIBERS_TOPIC);
    }

    @Override
    public void publishIndexParents(DocumentId documentId) {
        send(documentId, PARENTS_TOPIC);
    }

    @Override
    public void publishIndexContent(DocumentId documentId, StorageId storageId) {
        send(documentId, CONTENT_TOPIC, storageId.getId());
    }

    /**
     * Subscriber and parent notices only need the key, so their value is an empty string.
     */
    private void send(DocumentId documentId, String topic) {
        send(documentId, topic, "");
    }

    /**
     * The key joins a fixed type marker and the document UUID with a comma, so records for the
     * same document share one key whatever the topic.
     */
    private void send(DocumentId documentId, String topic, String value) {
        if (_producer != null) {
            _producer.send(new ProducerRecord<>(topic,
                    "DRIVE_DOCUMENT," + documentId.toUUIDString(), value),
                    (metadata, exception) -> {
                        if (exception != null) {
                            LOG.error("Could not publish index of document "
                                    + documentId + " to topic " + topic,
                                    exception);
                        }
                    });
        }
    }
}
