package de.braretix.judoclient.conversionstatus;

import de.braretix.judoclient.KafkaClient;
import de.braretix.judoclient.model.ConversionStatus;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Kafka client for publishing {@link ConversionStatus} objects onto the appropriate Kafka topic.
 */
@ParametersAreNonnullByDefault
public class ConversionStatusClient extends KafkaClient<ConversionStatus> {

  /**
   * Creates a new client which serializes objects and dispatches them on the conversion status
   * Kafka topic using the given producer.
   *
   * @param kafkaProducer The producer to dispatch messages via or null if nothing should be dispatched.
   */
  public ConversionStatusClient(
      @Nullable final KafkaCleaningProducer<String, String> kafkaProducer) {
    // The key prefix comes before the topic. Keys become "CONVERSION_STATUS," plus the status key,
    // e.g. "CONVERSION_STATUS,42" for key "42".
    super(kafkaProducer, "CONVERSION_STATUS,", "just.documents.conversion.status",
        ConversionStatusKafkaSerde.getInstance().serializer());
  }

  /**
   * No check is made, so every status goes straight to serialization.
   */
  @Override
  public void assertValid(final ConversionStatus conversionStatus) throws AssertionError {

  }
}
