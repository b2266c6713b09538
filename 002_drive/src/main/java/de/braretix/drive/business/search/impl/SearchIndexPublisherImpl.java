/*
 * Publishes, for each document whose file is below a size limit, a Kafka record that points
 * content indexing at its stored file. The record key joins a fixed prefix with the document's
 * UUID and the value is the storage id; sending is asynchronous and failures are only logged by
 * the callback. Without a producer bean nothing is sent.
 */
package de.braretix.drive.business.search.impl;

import de.braretix.drive.business.search.SearchIndexPublisher;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.StorageId;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Kafka-based implementation of {@link SearchIndexPublisher}. Does not publish
 * any content to kafka if the file size reaches the configured maximum input length.
 */
@Service
public class SearchIndexPublisherImpl implements SearchIndexPublisher {

	private static final Logger LOG = LoggerFactory.getLogger(SearchIndexPublisherImpl.class);

	private static final String TOPIC_PREFIX = "just.search.index.";

	static final String CONTENT_TOPIC = TOPIC_PREFIX + "content";

	private final long _maxFileSize;

	@Nullable
	private final Producer<String, String> _producer;

	@Autowired
	public SearchIndexPublisherImpl(@Qualifier("KAFKA_STRING_PRODUCER") @Nullable final Producer<String, String> producer,
			@Value("${just.drive.contextExtractor.maxInputLength:100000000}") final long maxFileSize) {

		_maxFileSize = maxFileSize;

		_producer = producer;
	}

	@Override
	public void publishIndexContent(final DocumentId documentId, final StorageId storageId, final long fileSize) {
		// The check is strict: with the default limit a file of exactly 100000000 bytes is not
		// published, while one of 99999999 bytes is.
		if (fileSize < _maxFileSize) {
			send(documentId, CONTENT_TOPIC, storageId.getId());
		}
	}

	private void send(final DocumentId documentId, final String topic, final String value) {
		if (_producer != null) {
			// send returns at once; the callback runs later and gets a non-null exception only on
			// failure, so success is silent and the caller never sees errors.
			_producer.send(new ProducerRecord<>(topic,
					"DRIVE_DOCUMENT," + documentId.toUUIDString(), value), (metadata, exception) -> {
						if (exception != null) {
							LOG.error("Could not publish index of document " + documentId + " to topic " + topic, exception);
						}
					});
		}
	}

}
