package de.braretix.drive.business.kafka;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;

/** Sets up consumer for just drive.
 *
 * This configuration is only active with the production profile. */
@EnableKafka
@Configuration
@Profile("production")
@DependsOn("liquibase")
public class KafkaConsumerConfig {

    /**
     * The empty default lets the context start when the property is not set.
     */
    @Value("${just.drive.kafka.boostrapServers:}")
    private String _bootstrapServersUrl;

    /** Creates the default kafka consumer config. This is the base for all kafka consumer.
     *
     * @return the map */
    public Map<String, Object> defaultConsumerConfig() {
	Map<String, Object> props = new HashMap<>();
	props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG,
		_bootstrapServersUrl);
	// ErrorHandlingDeserializer only wraps a delegate. Each consumer must add the key and value
	// delegate classes to these props.
	props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
		ErrorHandlingDeserializer.class);
	props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
		ErrorHandlingDeserializer.class);
	// A group without committed offsets starts at the oldest retained record, not the newest.
	props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
	return props;
    }
}
