// Stand-in for the maker's notification client library (de.braretix.notificationclient).
package de.braretix.notificationclient;

import de.braretix.notificationclient.model.Notification;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

import tools.jackson.databind.json.JsonMapper;

/** Sends each notification as JSON to the topic {@value #TOPIC}, keyed by its tenant. */
public class NotificationKafkaProducer implements NotificationProducer {

    public static final String TOPIC = "just.notifications";

    private final Producer<String, String> _producer;

    public NotificationKafkaProducer(final Producer<String, String> producer) {
        _producer = producer;
    }

    @Override
    public void dispatchNotification(final Notification notification) {
        _producer.send(new ProducerRecord<>(TOPIC, notification.tenantId().toString(),
                JsonMapper.shared().writeValueAsString(notification)));
    }
}
