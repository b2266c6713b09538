/*
 * Builds Kafka consumers for String keys and values from the Spring Boot Kafka properties,
 * overriding four settings on each call: auto commit off, earliest offset reset, the given
 * max.poll.records and the group id. Each call returns a new consumer that shares one static
 * deserializer instance.
 */
package de.braretix.drive.content.impl;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;

import de.braretix.drive.content.KafkaConfigurationProvider;

import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.stereotype.Service;

/** Basic implementation for the {@link KafkaConfigurationProvider}. */
@Service
public class KafkaConfigurationProviderImpl implements KafkaConfigurationProvider {
  private static final Logger LOG  = LoggerFactory.getLogger(KafkaConfigurationProviderImpl.class);
  private static final StringDeserializer STRING_DESERIALIZER = new StringDeserializer();
  private final KafkaProperties _kafkaProperties;

  /**
   * Constructor for {@link KafkaConfigurationProviderImpl}.
   *
   * @param kafkaProperties kafka properties provided by spring boot
   */
  public KafkaConfigurationProviderImpl(final KafkaProperties kafkaProperties) {
    _kafkaProperties = kafkaProperties;
    // Reads the first bootstrap server at construction; an empty list makes get(0) throw, so the
    // bean cannot be created.
    LOG.info("connecting to kafka-broker: {}", kafkaProperties.getBootstrapServers().get(0));
  }

  @Override
  public Consumer<String, String> stringConsumer(final String group, final int chunkSize) {
    final Map<String, Object> props = _kafkaProperties.buildConsumerProperties();
    // Auto commit is off because callers commit themselves, as ExtractionRunner does before
    // extracting; earliest makes a new group start from the oldest retained record instead of
    // skipping the backlog.
    props.put(ENABLE_AUTO_COMMIT_CONFIG, "false");
    props.put(AUTO_OFFSET_RESET_CONFIG, "earliest");
    props.put(MAX_POLL_RECORDS_CONFIG, chunkSize);
    props.put(GROUP_ID_CONFIG, group);
    return new KafkaConsumer<>(props, STRING_DESERIALIZER, STRING_DESERIALIZER);
  }
}
