/*
 * Spring configuration for Kafka: it binds spring.kafka properties and builds a tuned string
 * producer wrapped in a cleaning producer, a plain KafkaTemplate, several listener container
 * factories and topic declarations. Producer and consumer settings start from the bound
 * KafkaProperties, with fixed overrides applied on top. Every listener factory wraps its key and
 * value deserializers in ErrorHandlingDeserializer, so a record that cannot be decoded reaches the
 * container's error handler. The KafkaAdmin bean creates the declared compacted topics at startup
 * and fails if no broker is reachable.
 */
package de.braretix.drive.business.kafka;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BATCH_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BUFFER_MEMORY_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.judo.judoclient.conversiontask.ConversionTaskClient;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerImpl;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.CommonLoggingErrorHandler;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;

import tools.jackson.databind.json.JsonMapper;

@Configuration
public class KafkaConfiguration {

    /**
     * Duration.ofDays(7).toMillis() is 604800000; it is kept as a string because topic configs
     * take string values.
     */
    private static final String SEVEN_DAYS_IN_MS = "" + Duration.ofDays(7).toMillis();
    private static final String AUTO_OFFSET_RESET_EARLIEST = "earliest";
    /**
     * Compacted topics that roll a new segment every seven days and keep tombstones for seven days
     * before compaction may drop them.
     */
    private static final ImmutableMap<String, String> DEFAULT_TOPIC_CONFIG = ImmutableMap.of("delete.retention.ms",
            SEVEN_DAYS_IN_MS,
            "segment.ms", SEVEN_DAYS_IN_MS,
            "cleanup.policy", "compact");

    /**
     * Binds spring.kafka.* onto the KafkaProperties instance that all builders below read from.
     */
    @Bean
    @ConfigurationProperties(prefix = "spring.kafka")
    public KafkaProperties kafkaProperties() {
        return new KafkaProperties();
    }

    @Bean(name = "KAFKA_STRING_PRODUCER", destroyMethod = "close")
    public @Nullable KafkaCleaningProducer<String, String> createStringProducer(final KafkaProperties kafkaProperties) {
        final Properties producerConfig = buildProducerProperties(kafkaProperties);
        final Properties consumerConfig = buildConsumerProperties(kafkaProperties);
        // The producer gets the overridden producer properties and string serializers from
        // ClosingKafkaProducer; the lambda receives a topic partition and builds a string consumer
        // for it with the consumer properties. Spring calls close on shutdown.
        return new KafkaCleaningProducerImpl<>(new ClosingKafkaProducer(producerConfig),
                tp -> KafkaCleaningProducerImpl.createStringConsumer(tp, consumerConfig));
    }

    private Properties buildProducerProperties(final KafkaProperties kafkaProperties) {
        final Properties props = new Properties();
        props.putAll(kafkaProperties.buildProducerProperties());
        // These overrides are set after putAll, so they win over spring.kafka.producer:
        // acknowledgement from all in-sync replicas, no retries, 16384-byte (16 KiB) batches, 1 ms
        // linger and a 33554432-byte (32 MiB) send buffer.
        props.setProperty(ACKS_CONFIG, "all");
        props.setProperty(RETRIES_CONFIG, "0");
        props.setProperty(BATCH_SIZE_CONFIG, "16384");
        props.setProperty(LINGER_MS_CONFIG, "1");
        props.setProperty(BUFFER_MEMORY_CONFIG, "33554432");
        return props;
    }

    @SuppressWarnings("checkstyle:AvoidInlineConditionals")
    private Properties buildConsumerProperties(final KafkaProperties kafkaProperties) {
        final Properties props = new Properties();
        props.putAll(kafkaProperties.buildConsumerProperties());
        // Offsets are not committed automatically, a group without committed offsets starts from
        // the earliest record, and one poll returns at most 100 records.
        props.setProperty(ENABLE_AUTO_COMMIT_CONFIG, "false");
        props.setProperty(AUTO_OFFSET_RESET_CONFIG, AUTO_OFFSET_RESET_EARLIEST);
        props.setProperty(MAX_POLL_RECORDS_CONFIG, "100");
        return props;
    }

    @Bean
    public KafkaTemplate<String, String> kafkaTemplate(final KafkaProperties kafkaProperties) {
        // This producer factory uses only the bound producer properties plus string serializers,
        // not the acks, retries and batching overrides of buildProducerProperties.
        final Map<String, Object> props = kafkaProperties.buildProducerProperties();
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);

        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(props));
    }

    @Bean
    public ConversionTaskClient conversionTaskClient(final KafkaTemplate<String, String> kafkaTemplate,
            final JsonMapper jsonMapper) {
        // ConversionTaskClient carries no stereotype annotation, so this method is what makes it a
        // bean.
        return new ConversionTaskClient(kafkaTemplate, jsonMapper);
    }

    /**
     * Sets string serializers for key and value and bounds close: pending sends get at most one
     * minute instead of KafkaProducer's unbounded default wait.
     */
    static final class ClosingKafkaProducer extends KafkaProducer<String, String> {

        private ClosingKafkaProducer(final Properties properties) {
            super(properties, new StringSerializer(), new StringSerializer());
        }

        @Override
        public void close() {
            super.close(Duration.ofMinutes(1));
        }
    }

    @Bean
    @SuppressWarnings("checkstyle:AvoidInlineConditionals")
    public @Nullable KafkaAdmin admin(final KafkaProperties kafkaProperties) {
        final Map<String, Object> configs = kafkaProperties.buildAdminProperties();
        final KafkaAdmin kafkaAdmin = new KafkaAdmin(configs);
        // Makes startup fail when the broker cannot be reached, instead of continuing without the
        // declared topics.
        kafkaAdmin.setFatalIfBrokerNotAvailable(true);
        return kafkaAdmin;
    }

    /**
     * Shared consumer defaults: earliest offset reset and ErrorHandlingDeserializer for key and
     * value, whose delegates each factory supplies either as class properties or as instances.
     * Auto commit is not overridden here, so it follows spring.kafka.
     */
    private Map<String, Object> newConsumerFactoryPropsWithDefaults(final KafkaProperties kafkaProperties) {
        final Map<String, Object> props = kafkaProperties.buildConsumerProperties();
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, AUTO_OFFSET_RESET_EARLIEST);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
        return props;
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<ItemId, String>> itemIdStringConsumer(
            final KafkaProperties kafkaProperties) {
        final Map<String, Object> props = newConsumerFactoryPropsWithDefaults(kafkaProperties);
        // The delegate classes go into the property map, which ErrorHandlingDeserializer reads
        // when it is configured.
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, ItemIdDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, StringDeserializer.class);

        final ConcurrentKafkaListenerContainerFactory<ItemId, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props));
        // CommonLoggingErrorHandler only logs a failed record; unlike the DefaultErrorHandler used
        // by the other factories it does not retry.
        factory.setCommonErrorHandler(new CommonLoggingErrorHandler());
        return factory;
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<ItemId, ItemId>> itemIdItemIdConsumer(
            final KafkaProperties kafkaProperties) {
        final Map<String, Object> props = newConsumerFactoryPropsWithDefaults(kafkaProperties);
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, ItemIdDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, ItemIdDeserializer.class);

        final ConcurrentKafkaListenerContainerFactory<ItemId, ItemId> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props));
        // DefaultErrorHandler retries a failed record with its default back-off, then logs it and
        // moves on.
        factory.setCommonErrorHandler(new DefaultErrorHandler());
        return factory;
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> personChangesListenerContainerFactory(
            final KafkaProperties kafkaProperties) {
        // Same string key and value setup as the factory below, registered under its own bean
        // name.
        return stringValueFactory(kafkaProperties, new StringDeserializer());
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> conversionStatusListenerContainerFactory(
            final KafkaProperties kafkaProperties) {
        return stringValueFactory(kafkaProperties, new StringDeserializer());
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<ItemId, String>> permissionItemKafkaListenerContainerFactory(
            final KafkaProperties kafkaProperties) {
        // Same as the string factories but with ItemId keys.
        return stringValueFactory(kafkaProperties, new ItemIdDeserializer());
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<StorageId, String>> virusScanResultListenerContainerFactory(
            final KafkaProperties kafkaProperties) {
        return stringValueFactory(kafkaProperties,
                (topic, data) -> data == null ? null : new StorageId(new String(data, StandardCharsets.UTF_8)));
    }

    private <K> ConcurrentKafkaListenerContainerFactory<K, String> stringValueFactory(final KafkaProperties kafkaProperties,
            final Deserializer<K> keyDeserializer) {
        final ConcurrentKafkaListenerContainerFactory<K, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
        // Deserializer instances passed to DefaultKafkaConsumerFactory take precedence over the
        // class names in the property map, so these ErrorHandlingDeserializer wrappers are the
        // ones used, delegating to the given key deserializer and a StringDeserializer.
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(newConsumerFactoryPropsWithDefaults(kafkaProperties),
                new ErrorHandlingDeserializer<>(keyDeserializer), new ErrorHandlingDeserializer<>(new StringDeserializer())));
        factory.setCommonErrorHandler(new DefaultErrorHandler());
        return factory;
    }

    @Bean
    public NewTopic sharesTopic() {
        // Topics are declared with one replica each, and KafkaAdmin creates missing ones at
        // startup with the compacted config above.
        final NewTopic topic = new NewTopic("just.drive.shares", 1, (short) 1);
        return topic.configs(DEFAULT_TOPIC_CONFIG);
    }

    @Bean
    public NewTopic searchIndexContentTopic() {
        // The partition count caps consumer parallelism per group: up to 13 consumers of one group
        // can share this topic.
        final NewTopic topic = new NewTopic("just.search.index.content", 13, (short) 1);
        return topic.configs(DEFAULT_TOPIC_CONFIG);
    }

    @Bean
    public NewTopic virusScanTopic() {
        final NewTopic topic = new NewTopic("just.virus.scan", 6, (short) 1);
        return topic.configs(DEFAULT_TOPIC_CONFIG);
    }

    @Bean
    public NewTopic virusScanResultTopic() {
        final NewTopic topic = new NewTopic("just.virus.scan.results", 1, (short) 1);
        return topic.configs(DEFAULT_TOPIC_CONFIG);
    }

}
