/*
 * Binds the generic Kafka client to ConversionTask values on the task topic, using the shared task
 * serde and rejecting tasks without a remote URL before anything is serialized.
 */
package de.braretix.judoclient.conversiontask;

import de.braretix.judoclient.KafkaClient;
import de.braretix.judoclient.model.ConversionTask;
import de.braretix.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Client for ConversionTasks
 */
@ParametersAreNonnullByDefault
public class ConversionTaskClient extends KafkaClient<ConversionTask> {

  public ConversionTaskClient(@Nullable KafkaCleaningProducer<String, String> kafkaProducer) {
    // Record keys become "CONVERSION," followed by the task id, since key() returns the id.
    super(kafkaProducer, "CONVERSION,", "just.documents.conversion.taskv2",
        ConversionTaskKafkaSerde.getInstance().serializer());
  }

  @Override
  public void assertValid(ConversionTask conversionTask) throws AssertionError {
    // Only an empty string fails; whitespace-only URLs pass, and the error propagates out of
    // dispatch, so nothing is sent.
    if (conversionTask.getRemoteUrl().isEmpty()) {
      throw new AssertionError("ConversionTask remoteUrl must not be blank.");
    }
  }
}
