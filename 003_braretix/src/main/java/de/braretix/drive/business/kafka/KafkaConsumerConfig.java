/*
 * Builds Kafka consumer properties from the Spring Boot settings when the "test" profile is
 * inactive and after the liquibase bean. Key and value deserializers are replaced with
 * ErrorHandlingDeserializer, which in Spring Kafka wraps a delegate and reports failed records
 * instead of failing the poll.
 */
package de.braretix.drive.business.kafka;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;

/**
 * Kafka Consumer Configuration.
 */
@EnableKafka
@Configuration
@Profile("!test")
@DependsOn("liquibase")
public class KafkaConsumerConfig {

    private final KafkaProperties _kafkaProperties;

    public KafkaConsumerConfig(final KafkaProperties kafkaProperties) {
        _kafkaProperties = kafkaProperties;
    }

    public Map<String, Object> defaultConsumerConfig() {
        var props = _kafkaProperties.buildConsumerProperties();
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
        // A group with no committed offset starts reading from the beginning of each partition.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        return props;
    }

}
