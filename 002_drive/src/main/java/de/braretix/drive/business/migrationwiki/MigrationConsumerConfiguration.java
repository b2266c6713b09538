/*
 * Builds, under the "production" profile only, the Kafka listener container factory for consuming
 * migration messages with String keys and ItemId values. The constructor stores the bootstrap
 * server list, and the factory bean reads it when creating the consumer factory.
 */
package de.braretix.drive.business.migrationwiki;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

import de.braretix.drive.business.kafka.ItemIdDeserializer;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;

@EnableKafka
@Configuration
@Profile("production")
@ParametersAreNonnullByDefault
public class MigrationConsumerConfiguration {

  private final String _bootstrapServers;

  @Autowired
  public MigrationConsumerConfiguration(@Value("${just.drive.kafka.boostrapServers:}") final String bootstrapServers) {
    _bootstrapServers = bootstrapServers;
  }

  @Bean
  @Nonnull
  public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, ItemId>> migrationConsumerFactory() {
    // Map.of gives an immutable map that rejects null values. Keys and values pass through
    // ErrorHandlingDeserializer, which calls the delegate classes named below and hands a failure
    // to the error handler instead of throwing in the poll loop. With "earliest", a group without
    // committed offsets starts from the oldest retained record, and the fixed group id makes all
    // instances share the partitions.
    Map<String, Object> properties = Map.of(
        BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers,
        KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class,
        VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class,
        AUTO_OFFSET_RESET_CONFIG, "earliest",
        GROUP_ID_CONFIG, "just.drive.wiki-drive-file-migration.consumer",
        "spring.deserializer.key.delegate.class", StringDeserializer.class,
        "spring.deserializer.value.delegate.class", ItemIdDeserializer.class);

    var listenerFactory = new ConcurrentKafkaListenerContainerFactory<String, ItemId>();
    listenerFactory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(properties));
    // DefaultErrorHandler retries a failing record a limited number of times and then logs and
    // skips it, so one bad message does not stall its partition.
    listenerFactory.setCommonErrorHandler(new DefaultErrorHandler());
    return listenerFactory;
  }
}
