/*
 * Sends ConversionTask values through the shared dispatch logic with the task topic, the task key
 * prefix and the serializer of the task serde singleton. Tasks with an empty remote URL are
 * rejected.
 */
package de.braretix.judoclient.conversiontask;

import de.braretix.judoclient.KafkaClient;
import de.braretix.judoclient.model.ConversionTask;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;

@ParametersAreNonnullByDefault
public class ConversionTaskClient extends KafkaClient<ConversionTask> {

	public ConversionTaskClient(@Nullable final Producer<String, String> kafkaProducer) {

		super(kafkaProducer, ConversionTaskConfiguration.KEY_PREFIX, ConversionTaskConfiguration.TOPIC,
				ConversionTaskKafkaSerde.getInstance().serializer());
	}

	@Override
	public void assertValid(final ConversionTask conversionTask) throws AssertionError {

		// An empty remote URL throws here, which stops dispatch before anything is serialized or
		// sent.
		if (conversionTask.getRemoteUrl().isEmpty()) {
			throw new AssertionError("ConversionTask remoteUrl must not be blank.");
		}
	}
}
