package de.braretix.judoclient.conversiontask;

import de.braretix.judoclient.KafkaClient;
import de.braretix.judoclient.model.ConversionTask;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Kafka client for publishing {@link ConversionTask} objects onto the appropriate Kafka topic.
 */
@ParametersAreNonnullByDefault
public class ConversionTaskClient extends KafkaClient<ConversionTask> {

  /**
   * Creates a new client which serializes objects and dispatches them on the conversion task
   * Kafka topic using the given producer.
   *
   * @param kafkaProducer The producer to dispatch messages via or null if nothing should be dispatched.
   */
  public ConversionTaskClient(
      @Nullable final KafkaCleaningProducer<String, String> kafkaProducer) {
    // The key prefix comes before the topic. Keys become "CONVERSION," plus the task key, e.g.
    // "CONVERSION,7" for key "7".
    super(kafkaProducer, "CONVERSION,", "just.documents.conversion.taskv2",
        ConversionTaskKafkaSerde.getInstance().serializer());
  }

  @Override
  public void assertValid(final ConversionTask conversionTask) throws AssertionError {
    // dispatch calls this before serializing, so a task with an empty remoteUrl is never sent.
    if (conversionTask.getRemoteUrl().isEmpty()) {
      throw new AssertionError("ConversionTask remoteUrl must not be blank.");
    }
  }
}
