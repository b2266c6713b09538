/*
 * Turns the bootstrap-server and chunk-size properties into Kafka producer and consumer settings,
 * and builds consumers from them. Every method here returns null when the bootstrap property is
 * empty, so callers must check for null. All consumers share one private config builder: no
 * automatic offset commit, reading from the earliest offset, and at most maxChunkSize records per
 * poll. The string-consumer overloads differ only in group id and chunk size, and modelConsumer
 * lets the caller supply the value deserializer.
 */
package de.braretix.drive.business.kafka.impl;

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
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
@DependsOn("liquibase")
public class KafkaConfigurationProviderImpl implements KafkaConfigurationProvider {

  /**
   * 33554432 bytes is 32 MiB of producer send buffer, and 16384 bytes is a 16 KiB batch.
   */
  static private final Integer KAFKA_PRODUCER_BUFFER_MEMORY = 33554432;
  static private final Integer KAFKA_PRODUCER_BATCH_SIZE = 16384;


  private final String _bootstrapServers;
  private final int _maxChunkSize;

  @Autowired
  public KafkaConfigurationProviderImpl(@Nullable @Value(value = "${just.drive.kafka.boostrapServers:}") final String bootstrapServers,
      @Value(value = "${kafka.consumerMaxChunkSize:100}") final int maxChunkSize) {
    this._bootstrapServers = bootstrapServers;
    this._maxChunkSize = maxChunkSize;
  }

  @CheckForNull
  private Properties consumerConfig(@Nullable final String groupid, final int maxChunkSize) {
    if (Strings.isNullOrEmpty(_bootstrapServers)) {
      return null;
    }
    
    final Properties props = new Properties();

    props.put("bootstrap.servers", _bootstrapServers);
    // Auto-commit is off, so each consumer's owner must commit offsets itself, or the group
    // re-reads from its last commit after a restart.
    props.put("enable.auto.commit", "false");
    props.put("auto.offset.reset", "earliest");
    props.put("max.poll.records", maxChunkSize);
    // Without group.id the consumer is in no group, so it can only be assigned partitions by hand
    // and cannot commit offsets.
    if (groupid != null) {
      props.put("group.id", groupid);
    }
    return props;
  }

  @Override
  public Properties consumerConfig(@Nullable final String groupId) {
    return consumerConfig(groupId, this._maxChunkSize);
  }

  @Override
  public Properties producerConfig() {
    if (Strings.isNullOrEmpty(_bootstrapServers)) {
      return null;
    }

    final Properties props = new Properties();

    props.put("bootstrap.servers", _bootstrapServers);
    // acks=all waits for every in-sync replica, while retries=0 means a failed send is reported to
    // the caller and never resent.
    props.put("acks", "all");
    props.put("retries", 0);
    props.put("batch.size", KAFKA_PRODUCER_BATCH_SIZE);
    // Waits up to 1 ms so that records sent close together can share one batch.
    props.put("linger.ms", 1);
    props.put("buffer.memory", KAFKA_PRODUCER_BUFFER_MEMORY);
    return props;
  }

  @Override
  public Consumer<String, String> stringConsumer() {
    // No group id, so this consumer has the groupless limits described above.
    return consumer(null,
        new StringDeserializer(),
        new StringDeserializer(),
        this._maxChunkSize);
  }

  @Override
  public Consumer<String, String> stringConsumer(final String groupId) {
    return consumer(groupId,
        new StringDeserializer(),
        new StringDeserializer(),
        this._maxChunkSize);
  }

  @Override
  public Consumer<String, String> stringConsumer(final String groupId, final int maxChunkSize) {
    return consumer(groupId,
        new StringDeserializer(),
        new StringDeserializer(),
        maxChunkSize);

  }

  /**
   * Shared by every public consumer method; the consumer it returns belongs to the caller, who
   * must close it.
   */
  @CheckForNull
  private <K, V> Consumer<K, V> consumer(@Nullable final String groupId,
      final Deserializer<K> keyDeserializer,
      final Deserializer<V> valueDeserializer,
      final int maxChunkSize) {
    final Properties config = consumerConfig(groupId, maxChunkSize);
    if (config == null) {
      return null;
    }
    return new KafkaConsumer<>(config,
        keyDeserializer,
        valueDeserializer);
  }

  @Override
  public <V> Consumer<String, V> modelConsumer(final String groupId,
      final Deserializer<V> valueDeserializer) {
    return consumer(groupId,
        new StringDeserializer(),
        valueDeserializer,
        this._maxChunkSize);
  }
}
