/*
 * Publishes virus scan requests as JSON to the just.virus.scan topic, keyed by the storage id's
 * string form. When no Producer is supplied, publish does nothing.
 */
package de.braretix.drive.business.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.braretix.drive.common.file.model.StorageId;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Kafka producer for just.virus.scan topic.
 */
@Service
public class VirusScanKafkaProducer {

    public static final String JUST_VIRUS_SCAN_TOPIC = "just.virus.scan";

    private static final Logger LOG = LoggerFactory.getLogger(VirusScanKafkaProducer.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Null when no producer is configured; publish then returns without sending.
     */
    private final @Nullable Producer<String, String> _producer;

    @Autowired
    public VirusScanKafkaProducer(final @Nullable Producer<String, String> producer) {
        _producer = producer;
    }

    /**
     * Send virus scan request.
     * @param key blob storage id
     * @param data required virus scan data
     */
    public void publish(final StorageId key, final VirusScanKafkaDto data) {
        if (_producer != null) {
            try {
                // With the storage id text as the key, Kafka's default partitioner sends all
                // requests for one storage id to the same partition.
                _producer.send(new ProducerRecord<>(JUST_VIRUS_SCAN_TOPIC, key.toString(),
                    OBJECT_MAPPER.writeValueAsString(data)));
            }
            catch (JsonProcessingException ex) {
                // Only JSON serialization failures are caught; in that case no record is sent.
                LOG.error(ex.getMessage(), ex);
            }
        }
    }
}
