/*
 * Binds the generic Kafka client to ConversionStatus values: dispatch serializes each status with
 * the shared serde and sends it to the conversion status topic.
 */
package de.braretix.judoclient.conversionstatus;

import de.braretix.judoclient.KafkaClient;
import de.braretix.judoclient.model.ConversionStatus;
import de.braretix.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Client for ConversionStatus
 */
@ParametersAreNonnullByDefault
public class ConversionStatusClient extends KafkaClient<ConversionStatus> {

  public ConversionStatusClient(@Nullable KafkaCleaningProducer<String, String> kafkaProducer) {
    // Keys are "CONVERSION_STATUS," plus the status key; with a null producer, dispatch still
    // serializes but sends nothing.
    super(kafkaProducer, "CONVERSION_STATUS,", "just.documents.conversion.status",
        ConversionStatusKafkaSerde.getInstance().serializer());
  }

  /**
   * Every status passes, so dispatch never rejects one.
   */
  @Override
  public void assertValid(ConversionStatus conversionStatus) throws AssertionError {
    // do nothing
  }

}
