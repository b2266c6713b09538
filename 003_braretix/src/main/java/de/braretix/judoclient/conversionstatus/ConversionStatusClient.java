/*
 * Sends ConversionStatus values through the shared dispatch logic. It uses the status topic, the
 * status key prefix and the serializer of the status serde singleton, and lets every status
 * through validation.
 */
package de.braretix.judoclient.conversionstatus;

import de.braretix.judoclient.KafkaClient;
import de.braretix.judoclient.model.ConversionStatus;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;

@ParametersAreNonnullByDefault
public class ConversionStatusClient extends KafkaClient<ConversionStatus> {

	public ConversionStatusClient(@Nullable final Producer<String, String> kafkaProducer) {

		super(kafkaProducer, ConversionStatusConfiguration.KEY_PREFIX, ConversionStatusConfiguration.TOPIC,
				ConversionStatusKafkaSerde.getInstance().serializer());
	}

	/**
	 * Accepts every value, so dispatch never throws from this check.
	 */
	@Override
	public void assertValid(final ConversionStatus conversionStatus) throws AssertionError {

		// nothing
	}
}
