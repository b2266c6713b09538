package de.braretix.drive.content;

import org.apache.kafka.clients.consumer.Consumer;
import org.jspecify.annotations.Nullable;

/** Providing KafkaConfiguration based on known properties. */
public interface KafkaConfigurationProvider {
  /**
   * provides a {@link Consumer} for {@link String} keys and values.
   *
   * @param group the group.id to be used
   * @param chunkSize the max.poll.records to be used
   * @return the {@link Consumer} instance.
   */
  @Nullable
  Consumer<String, String> stringConsumer(String group, int chunkSize);
}
