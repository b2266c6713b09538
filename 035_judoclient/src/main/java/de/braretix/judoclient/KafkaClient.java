package de.braretix.judoclient;

import com.google.common.base.Charsets;

import de.braretix.judoclient.model.Keyable;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Base for publishers of Keyable objects. Each object is validated, serialized and sent as a
 * String record whose key is the prefix plus the object's key.
 */
@ParametersAreNonnullByDefault
public abstract class KafkaClient<T extends Keyable> {

  private final KafkaCleaningProducer<String, String> _kafkaProducer;
  private final String _topic;
  private final String _keyPrefix;
  private final Serializer<T> _serializer;

  /**
   * Creates a new client which serializes objects with the given serializer and dispatches them on
   * the given Kafka topic using the given producer.
   *
   * @param kafkaProducer The producer to dispatch messages via or null if nothing should be dispatched.
   * @param topic The topic to dispatch on.
   * @param keyPrefix The key prefix added to the objects key.
   * @param serializer The serializer to use.
   */
  public KafkaClient(
      @Nullable final KafkaCleaningProducer<String, String> kafkaProducer,
      final String keyPrefix,
      final String topic,
      final Serializer<T> serializer) {
    _kafkaProducer = kafkaProducer;
    _topic = topic;
    _keyPrefix = keyPrefix;
    _serializer = serializer;
  }

  /**
   * Asserts that the given T is valid for serialization and dispatch.
   *
   * @param t The object to check.
   * @throws AssertionError if the object is not valid.
   */
  public abstract void assertValid(T t) throws AssertionError;

  /**
   * Dispatches the given T object.
   *
   * @param t The object to publish.
   */
  public void dispatch(final T t) {
    // Validation runs first, so an invalid object throws AssertionError before any serialization
    // or send.
    assertValid(t);
    final byte[] serialized = _serializer.serialize(_topic, t);
    // The producer takes String values, so the serialized bytes are decoded as UTF-8.
    send(_keyPrefix + t.key(), new String(serialized, Charsets.UTF_8));
  }

  private void send(final String key, @Nullable final String value) {
    // With no producer, dispatch still validates and serializes but sends nothing.
    if (_kafkaProducer != null) {
      _kafkaProducer
          .send(
              new ProducerRecord<String, String>(_topic, key, value));
    }
  }
}
