// Stand-in for the maker's Kafka client library (de.braretix.kafka.client).
package de.braretix.kafka.client;

import org.apache.kafka.clients.producer.Producer;

/**
 * A Kafka {@link Producer}, as the program injects it (bean {@code KAFKA_STRING_PRODUCER}).
 */
public interface KafkaCleaningProducer<K, V> extends Producer<K, V> {
}
