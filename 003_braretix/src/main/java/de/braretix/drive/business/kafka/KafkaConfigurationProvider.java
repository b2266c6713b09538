/*
 * Declares factory methods for Kafka clients and their settings: string consumers (default, by
 * group, or by topic and index), producer and consumer properties, and a tenant consumer with a
 * given deserializer. Every method may return null.
 */
package de.braretix.drive.business.kafka;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.jspecify.annotations.Nullable;

public interface KafkaConfigurationProvider {

    @Nullable Consumer<String, String> stringConsumer();

    @Nullable Consumer<String, String> stringConsumer(String group);

    @Nullable Consumer<String, String> stringConsumer(String topic, int index);

    @Nullable Properties producerConfig();

    @Nullable Properties consumerConfig(@Nullable String group);

    <V> @Nullable Consumer<String, V> modelConsumer(String tenantId, Deserializer<V> deserializer);

}
