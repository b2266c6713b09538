/*
 * Validates a Keyable value, serializes it against a fixed topic and sends it as a string record
 * whose key is a prefix plus the value's key. Subclasses supply the check, and pass the topic,
 * prefix and serializer to the constructor. With a null producer, dispatch still validates and
 * serializes but sends nothing.
 */
package de.braretix.judoclient;

import com.google.common.base.Charsets;

import de.braretix.judoclient.model.Keyable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serializer;

@ParametersAreNonnullByDefault
public abstract class KafkaClient<T extends Keyable> {

	private final Producer<String, String> _producer;
	private final String _topic;
	private final String _keyPrefix;
	private final Serializer<T> _serializer;

	public KafkaClient(@Nullable final Producer<String, String> kafkaProducer, final String keyPrefix,
			final String topic, final Serializer<T> serializer) {

		_producer = kafkaProducer;
		_topic = topic;
		_keyPrefix = keyPrefix;
		_serializer = serializer;
	}

	public abstract void assertValid(final T value) throws AssertionError;

	public void dispatch(final T t) {

		// Validation runs first, so a rejected value throws AssertionError before anything is
		// serialized.
		assertValid(t);
		final byte[] serialized = _serializer.serialize(_topic, t);
		// With prefix "CONVERSION," and key "42" the record key becomes "CONVERSION,42"; the
		// serialized bytes are decoded as UTF-8 into the record value.
		send(_keyPrefix + t.key(), new String(serialized, Charsets.UTF_8));
	}

	private void send(final String key, @Nullable final String value) {

		// without a producer nothing is sent
		if (_producer != null) {
			_producer.send(new ProducerRecord<>(_topic, key, value));
		}
	}
}
