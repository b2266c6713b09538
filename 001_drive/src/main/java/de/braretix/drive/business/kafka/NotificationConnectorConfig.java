/*
 * Provides the NotificationProducer bean that NotificationConnector is constructed with. It wraps
 * the injected string-keyed, string-valued Kafka cleaning producer.
 */
package de.braretix.drive.business.kafka;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.notificationclient.NotificationKafkaProducer;
import de.braretix.notificationclient.NotificationProducer;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class NotificationConnectorConfig {

    @Autowired
    private KafkaCleaningProducer<String, String> _kafkaCleaningProducer;

    @Bean
    @Nonnull
    public NotificationProducer notificationProducer() {
        // Notifications are dispatched through the injected producer.
        return new NotificationKafkaProducer(_kafkaCleaningProducer);
    }
}
