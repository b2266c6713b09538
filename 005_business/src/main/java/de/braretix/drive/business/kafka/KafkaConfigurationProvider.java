/*
 * Supplies Kafka string consumers (default, by group id, or by group id and thread count), a
 * consumer with a custom value deserializer, and producer and consumer property sets. Every method
 * may return null, which consumers built from it pass on so that AbstractKafkaConsumer.start skips
 * starting a thread.
 */
package de.braretix.drive.business.kafka;

import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.Deserializer;

@ParametersAreNonnullByDefault
public interface KafkaConfigurationProvider
{
	@CheckForNull
	public Consumer<String, String> stringConsumer();

	@CheckForNull
	public Consumer<String, String> stringConsumer(String groupId);

	@CheckForNull
	public Consumer<String, String> stringConsumer(String groupId, int threads);

	@CheckForNull
	public Properties producerConfig();

	@CheckForNull
	public Properties consumerConfig(@Nullable String groupId);

	@CheckForNull
	public <V> Consumer<String, V> modelConsumer(String name, Deserializer<V> deserializer);
}
