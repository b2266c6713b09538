package de.braretix.drive.content;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * The result may be null; ExtractionRunner passes it on unchanged to its nullable consumer
 * parameter.
 */
@ParametersAreNonnullByDefault
public interface KafkaConfigurationProvider {

  /**
   *
   * @param group
   *          the group the related consumers will belong to (consumers in the
   *          same group receive only dijoint jobs)
   * @param chunkSize
   *          the maximum size of a chunk before it has to be processed
   * @return a kafka consumer that consumes string key/value pairs
   */
  @CheckForNull
  Consumer<String, String> stringConsumer(String group, int chunkSize);
}
