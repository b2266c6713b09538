/*
 * Creates a new Kafka consumer with string keys and values for a given group on each call, pointed
 * at the configured bootstrap servers, and the caller owns and closes it. The one deserializer
 * instance is shared for keys and values by every consumer created here.
 */
package de.braretix.drive.content.impl;

import de.braretix.drive.content.KafkaConfigurationProvider;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class KafkaConfigurationProviderImpl implements KafkaConfigurationProvider {

	private static final Logger LOG = LoggerFactory.getLogger(KafkaConfigurationProviderImpl.class);

	private static final StringDeserializer STRING_DESERIALIZER = new StringDeserializer();

	private final String _bootstrapServers;

	public KafkaConfigurationProviderImpl(@Value("${just.drive.kafka.boostrapServers:localhost:9092}") final String bootstrapServers) {
		_bootstrapServers = bootstrapServers;
		LOG.info("connecting to kafka-broker: {}", _bootstrapServers);
	}

	@Override
	public Consumer<String, String> stringConsumer(final String group, final int chunkSize) {
		final var props = new Properties();
		props.put("bootstrap.servers", _bootstrapServers);
		// Offsets are never committed automatically, so the caller commits after processing, and a
		// group without a committed offset starts from the oldest retained record.
		props.put("enable.auto.commit", "false");
		props.put("auto.offset.reset", "earliest");
		// chunkSize caps how many records a single poll returns.
		props.put("max.poll.records", chunkSize);
		props.put("group.id", group);

		return new KafkaConsumer<>(props, STRING_DESERIALIZER, STRING_DESERIALIZER);
	}
}
