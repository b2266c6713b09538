package de.braretix.judoclient;

import com.google.common.base.Charsets;

import de.braretix.judoclient.model.Keyable;
import de.braretix.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Abstract Kafka client for uploading {@link Keyable}s via a {@link Serializer}.
 */
@ParametersAreNonnullByDefault
public abstract class KafkaClient<T extends Keyable> {

  private final KafkaCleaningProducer<String, String> _kafkaProducer;

  private final String _topic;

  private final String _keyPrefix;

  private final Serializer<T> _serializer;

  /**
   * A null producer is allowed; dispatch then still validates and serializes but sends nothing.
   */
  public KafkaClient(@Nullable KafkaCleaningProducer<String, String> kafkaProducer,
      String keyPrefix, String topic, Serializer<T> serializer) {
    _kafkaProducer = kafkaProducer;
    _topic = topic;
    _keyPrefix = keyPrefix;
    _serializer = serializer;
  }

  /**
   * Assert the argument to follow the client's rules.
   * 
   * @throws AssertionError if the argument is not valid for this client
   */
  public abstract void assertValid(T t) throws AssertionError;

  @SuppressWarnings("null")
  public void dispatch(T t) {
    // Validation runs first, so an invalid item throws AssertionError before anything is
    // serialized or sent.
    assertValid(t);
    final byte[] serialized = _serializer.serialize(_topic, t);
    // Key is prefix plus item key, e.g. "CONVERSION," and "42" give "CONVERSION,42"; serialized
    // bytes are decoded as UTF-8.
    send(_keyPrefix + t.key(), new String(serialized, Charsets.UTF_8));
  }

  private void send(String key, @Nullable String value) {
    if (_kafkaProducer != null) {
      _kafkaProducer.send(new ProducerRecord<>(_topic, key, value));
    }
  }
}
