/*
 * A Spring Kafka JSON deserializer fixed to ConversionTask. It uses one shared Jackson mapper with
 * the Java time module registered, so java.time values can be read.
 */
package de.braretix.judoclient.conversiontask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.braretix.judoclient.model.ConversionTask;

import org.springframework.kafka.support.serializer.JsonDeserializer;

public class ConversionTaskDeserializer extends JsonDeserializer<ConversionTask> {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

	public ConversionTaskDeserializer() {

		super(ConversionTask.class, OBJECT_MAPPER);
	}
}
