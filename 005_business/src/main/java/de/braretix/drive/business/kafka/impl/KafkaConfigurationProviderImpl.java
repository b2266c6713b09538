/*
 * Builds Kafka client properties and consumers from the configured bootstrap servers and a default
 * maximum poll size. Both configuration methods return null when no bootstrap servers are set. The
 * consumer factories go through the private consumer helper, so they return null in that case too.
 * Every consumer uses string keys. The string consumer methods differ only in group id and poll
 * size, while modelConsumer takes the caller's value deserializer.
 */
package de.braretix.drive.business.kafka.impl;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BATCH_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BUFFER_MEMORY_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;

import com.google.common.base.Strings;

import de.braretix.drive.business.kafka.KafkaConfigurationProvider;

import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Provides configurations for Kafka Consumers and Producers.
 */
@ParametersAreNonnullByDefault
@Service
public class KafkaConfigurationProviderImpl
    implements KafkaConfigurationProvider
{
  
  /**
   * Please refer {@link org.apache.kafka.clients.producer.ProducerConfig#BUFFER_MEMORY_CONFIG}. Default value is
   * 32 MB.
   */
  private static final Integer KAFKA_PRODUCER_BUFFER_MEMORY = 33554432;
  
  /**
   * Please refer {@link org.apache.kafka.clients.producer.ProducerConfig#BATCH_SIZE_CONFIG}. Default value is 16
   * KB.
   */
  private static final Integer KAFKA_PRODUCER_BATCH_SIZE = 16384;
  
  /**
   * May be null or empty, and either one switches off all Kafka configuration.
   */
  private final String _bootstrapServers;
  /**
   * Used as max.poll.records whenever a caller gives no explicit chunk size.
   */
  private final int _maxChunkSize;

  /**
   * An unset servers property injects an empty string, and an unset chunk size injects 100.
   */
  @Autowired
  public KafkaConfigurationProviderImpl(
          @Value("${just.drive.kafka.boostrapServers:}")
            @Nullable final String bootstrapServers,
          @Value("${kafka.consumerMaxChunkSize:100}")
            final int maxChunkSize)
  {
    _bootstrapServers = bootstrapServers;
    _maxChunkSize = maxChunkSize;
  }
  
  @CheckForNull
  private Properties consumerConfig(@Nullable final String groupid,
      final int maxChunkSize)
  {
    if (Strings.isNullOrEmpty(_bootstrapServers)) {
      return null;
    }

    final Properties props = new Properties();
    props.put(BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers);
    // Auto commit is off, so offsets move only when the consumer code commits them itself.
    props.put(ENABLE_AUTO_COMMIT_CONFIG, "false");
    // A group with no committed offset starts reading at the beginning of the topic.
    props.put(AUTO_OFFSET_RESET_CONFIG, "earliest");
    props.put(MAX_POLL_RECORDS_CONFIG, maxChunkSize);
    // A null group id leaves group.id unset rather than storing a null value in the Properties.
    if (groupid != null) {
      props.put(GROUP_ID_CONFIG, groupid);
    }
    return props;
  }

  @Override
  public Properties consumerConfig(@Nullable final String groupId)
  {
    return consumerConfig(groupId, _maxChunkSize);
  }

  @Override
  public Properties producerConfig() {
    if (Strings.isNullOrEmpty(_bootstrapServers)) {
      return null;
    }

    final Properties props = new Properties();
    props.put(BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers);
    // Waits for all in-sync replicas to acknowledge and never retries, so a failed send is not
    // resent. Batches wait at most 1 ms to fill.
    props.put(ACKS_CONFIG, "all");
    props.put(RETRIES_CONFIG, 0);
    props.put(BATCH_SIZE_CONFIG, KAFKA_PRODUCER_BATCH_SIZE);
    props.put(LINGER_MS_CONFIG, 1);
    props.put(BUFFER_MEMORY_CONFIG, KAFKA_PRODUCER_BUFFER_MEMORY);
    return props;
  }

  /**
   * The consumer has no group id.
   */
  @Override
  public Consumer<String, String> stringConsumer() {
    return consumer(null, new StringDeserializer(), new StringDeserializer(),
        _maxChunkSize);
  }

  @Override
  public Consumer<String, String> stringConsumer(final String groupId)
  {
    return consumer(
        groupId, new StringDeserializer(), new StringDeserializer(),
        _maxChunkSize);
  }
  
  @Override
  public Consumer<String, String> stringConsumer(
      final String groupId, final int maxChunkSize)
  {
    return consumer(
        groupId, new StringDeserializer(), new StringDeserializer(),
        maxChunkSize);
  }

  /**
   * Returns null instead of a consumer when consumerConfig has no bootstrap servers.
   */
  @CheckForNull
  private <K, V> Consumer<K, V> consumer(
      @Nullable final String groupId, final Deserializer<K> keyDeserializer,
      final Deserializer<V> valueDeserializer, final int maxChunkSize)
  {
    final Properties config = consumerConfig(groupId, maxChunkSize);
    if (config == null)
    {
      return null;
    }
    return new KafkaConsumer<>(config, keyDeserializer, valueDeserializer);
  }

  /**
   * Keys are read as strings, and values are decoded with the caller's deserializer.
   */
  @Override
  public <V> Consumer<String, V> modelConsumer(
      final String groupId, final Deserializer<V> valueDeserializer)
  {
    return consumer(
        groupId, new StringDeserializer(), valueDeserializer, _maxChunkSize);
  }
}
