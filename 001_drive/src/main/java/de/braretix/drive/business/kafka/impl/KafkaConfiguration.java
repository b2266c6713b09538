/*
 * Builds the Spring beans for Kafka messaging: a string producer with its conversion-task client,
 * an admin client, two listener container factories and the topic definitions. The producer and
 * the consumer it pairs with are configured through KafkaConfigurationProvider, and the producer
 * bean is null whenever that provider returns no settings. The admin bean reads the same bootstrap
 * property as the two listener factories, and it is null when that property is empty. The topic
 * beans are only definitions, which a non-null KafkaAdmin creates on the broker at startup.
 */
package de.braretix.drive.business.kafka.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.business.kafka.serde.ItemIdDeserializer;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.judoclient.conversiontask.ConversionTaskClient;
import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.kafka.listener.CommonLoggingErrorHandler;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;

@SuppressWarnings({"deprecation"})
@Configuration
@ParametersAreNonnullByDefault
public class KafkaConfiguration {

  // Public so that producers and listeners elsewhere can name this topic through the same constant
  // that itemVisibilityChangedTopic uses to create it.
  public static final String TOPIC_JUST_ITEM_VISIBILITY_CHANGED =
      "just.item.visibilityChanged";
  // 7 * 24 * 60 * 60 * 1000 = 604800000 ms, kept as a string because topic config values are
  // strings.
  private static final String SEVEN_DAYS_IN_MS = Long.toString(7L * 24 * 60 * 60 * 1000);
  // Compacted topics keep the latest record per key, and tombstones and segments roll after seven
  // days; topics that need time-based deletion build their own map instead.
  private static final ImmutableMap<String, String> DEFAULT_TOPIC_CONFIG =
      ImmutableMap
          .of("delete.retention.ms", SEVEN_DAYS_IN_MS, "segment.ms", SEVEN_DAYS_IN_MS, "cleanup.policy", "compact");

  @CheckForNull
  @Bean(name = "KAFKA_STRING_PRODUCER", destroyMethod = "close")
  public KafkaCleaningProducer<String, String> createStringProducer(
      final KafkaConfigurationProvider kafkaConfigurationProvider) {
    // The consumer config is requested without a group id, so the consumers built from it belong
    // to no consumer group.
    final Properties producerConfig = kafkaConfigurationProvider.producerConfig();
    final Properties consumerConfig = kafkaConfigurationProvider.consumerConfig(null);

    // Both configs are null when no bootstrap servers are set, and the bean is then null, so
    // anything injecting it must tolerate its absence.
    if (producerConfig != null && consumerConfig != null) {
      // The second argument is a function that takes tp and builds a string consumer from the
      // shared consumer config, used by KafkaCleaningProducerImpl alongside the producer.
      return new KafkaCleaningProducerImpl<String, String>(new ClosingKafkaProducer(producerConfig),
          tp -> KafkaCleaningProducerImpl.createStringConsumer(tp, consumerConfig));
    } else {
      return null;
    }
  }

  @Bean
  @Nonnull
  public ConversionTaskClient conversionTaskClient(
      final KafkaCleaningProducer<String, String> kafkaProducer) {
    // Receives the possibly null producer bean as is, without any check.
    return new ConversionTaskClient(kafkaProducer);
  }

  // String/String producer whose no-argument close is bounded, so a shutdown never waits
  // indefinitely for unsent records.
  @ParametersAreNonnullByDefault
  static final class ClosingKafkaProducer extends KafkaProducer<String, String> {

    private ClosingKafkaProducer(final Properties properties) {
      super(properties, new StringSerializer(), new StringSerializer());
    }

    @Override
    public void close() {
      // Waits at most one minute for outstanding sends to complete before closing.
      super.close(Duration.ofMinutes(1));
    }
  }

  @Bean
  @CheckForNull
  public KafkaAdmin admin(
      @Nullable @Value(value = "${just.drive.kafka.boostrapServers:}") final String bootstrapServer) {
    // The property defaults to empty, and returning null then means no admin exists, so no topics
    // are created at startup.
    if (Strings.isNullOrEmpty(bootstrapServer)) {
      return null;
    }
    final Map<String, Object> configs = ImmutableMap.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServer);
    final KafkaAdmin kafkaAdmin = new KafkaAdmin(configs);
    // Makes context startup fail when the broker cannot be reached, instead of continuing without
    // the topics.
    kafkaAdmin.setFatalIfBrokerNotAvailable(true);
    return kafkaAdmin;
  }

  @Nonnull
  private HashMap<String, Object> newConsumerFactoryPropsWithDefaults(final String bootstrapServers) {
    final HashMap<String, Object> props = new HashMap<>();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    // A consumer group with no committed offset starts from the oldest retained record, not only
    // new ones.
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    // ErrorHandlingDeserializer turns a deserialization failure into an error passed to the
    // container's error handler, instead of a poll that fails on the same record again and again.
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
    return props;
  }

  // Unlike the admin bean, this factory is built even when the bootstrap property is empty.
  @Bean
  @Nonnull
  public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<ItemId, String>> itemIdStringConsumer(
      @Value(value = "${just.drive.kafka.boostrapServers:}") final String bootstrapServer) {
    final HashMap<String, Object> props = newConsumerFactoryPropsWithDefaults(bootstrapServer);
    props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, ItemIdDeserializer.class);
    props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, StringDeserializer.class);
    final ConcurrentKafkaListenerContainerFactory<ItemId, String> factory =
        new ConcurrentKafkaListenerContainerFactory<>();
    factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props));
    // Only logs listener errors; the failed record is not retried.
    factory.setCommonErrorHandler(new CommonLoggingErrorHandler());
    return factory;
  }

  @Bean
  @Nonnull
  public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<ItemId, ItemId>> itemIdItemIdConsumer(
      @Value(value = "${just.drive.kafka.boostrapServers:}") final String bootstrapServer) {
    final HashMap<String, Object> props = newConsumerFactoryPropsWithDefaults(bootstrapServer);
    props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, ItemIdDeserializer.class);
    props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, ItemIdDeserializer.class);
    final ConcurrentKafkaListenerContainerFactory<ItemId, ItemId> factory =
        new ConcurrentKafkaListenerContainerFactory<>();
    factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props));
    // DefaultErrorHandler retries a failed record a few times before logging it and moving past
    // it.
    factory.setCommonErrorHandler(new DefaultErrorHandler());
    return factory;
  }

  @Nonnull
  @Bean
  public NewTopic sharesTopic() {
    // One partition with replication factor 1, so all records keep a single order and have no
    // broker replica.
    final NewTopic topic = new NewTopic("just.drive.shares", 1, (short) 1);
    return topic.configs(DEFAULT_TOPIC_CONFIG);
  }

  @Nonnull
  @Bean
  public NewTopic sharesMembersTopic() {
    final NewTopic topic = new NewTopic("just.drive.shares.members", 1, (short) 1);
    return topic.configs(DEFAULT_TOPIC_CONFIG);
  }

  @Nonnull
  @Bean
  public NewTopic documentsTopic() {
    final NewTopic topic = new NewTopic("just.drive.documents", 1, (short) 1);
    return topic.configs(DEFAULT_TOPIC_CONFIG);
  }

  @Nonnull
  @Bean
  public NewTopic changesTopic() {
    final NewTopic topic = new NewTopic("just.drive.changes", 1, (short) 1);
    return topic.configs(DEFAULT_TOPIC_CONFIG);
  }

  @Nonnull
  @Bean
  public NewTopic sharesAccessRequestsTopic() {
    // Access requests use the delete policy: old segments are removed by retention time rather
    // than compacted per key.
    final NewTopic topic = new NewTopic("just.drive.shares.accessRequests", 1, (short) 1);
    final ImmutableMap<String, String> config =
        ImmutableMap.of("delete.retention.ms", SEVEN_DAYS_IN_MS, "segment.ms", SEVEN_DAYS_IN_MS, "cleanup.policy",
            "delete");
    return topic.configs(config);
  }
  @Nonnull
  @Bean
  public NewTopic searchIndexContentTopic() {
    // 13 partitions, so up to 13 consumers in one group can read this topic in parallel.
    final NewTopic topic = new NewTopic("just.search.index.content", 13, (short) 1);
    return topic.configs(DEFAULT_TOPIC_CONFIG);
  }

  @Nonnull
  @Bean
  public NewTopic itemVisibilityChangedTopic() {
    // Like access requests, visibility changes are deleted by age rather than compacted.
    final NewTopic topic = new NewTopic(TOPIC_JUST_ITEM_VISIBILITY_CHANGED, 1, (short) 1);
    final ImmutableMap<String, String> config = ImmutableMap
        .of("delete.retention.ms", SEVEN_DAYS_IN_MS, "segment.ms", SEVEN_DAYS_IN_MS, "cleanup.policy",
            "delete");
    return topic.configs(config);
  }

}
