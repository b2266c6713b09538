/*
 * Validates a conversion task and publishes it as JSON through the KafkaTemplate to the conversion
 * task topic, keyed by the task's key.
 */
package de.braretix.drive.business.judo.judoclient.conversiontask;

import de.braretix.drive.business.judo.judoclient.model.ConversionTask;

import org.springframework.kafka.core.KafkaTemplate;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public class ConversionTaskClient {
    private final KafkaTemplate<String, String> _kafkaTemplate;
    private final JsonMapper _jsonMapper;

    public ConversionTaskClient(final KafkaTemplate<String, String> kafkaTemplate, final JsonMapper jsonMapper) {
        _kafkaTemplate = kafkaTemplate;
        _jsonMapper = jsonMapper;
    }

    /**
     * Throws AssertionError, an Error rather than an Exception, when remoteUrl is the empty
     * string; any other value passes.
     */
    public void assertValid(final ConversionTask conversionTask) throws AssertionError {
        if (conversionTask.getRemoteUrl().isEmpty()) {
            throw new AssertionError("ConversionTask remoteUrl must not be blank.");
        }
    }

    public void dispatch(final ConversionTask conversionTask) {
        assertValid(conversionTask);

        try {
            final @SuppressWarnings("null") String payload = _jsonMapper.writeValueAsString(conversionTask);
            // Example: a task with id 42 is sent with key CONVERSION,42 and its JSON form as
            // value.
            _kafkaTemplate.send("just.documents.conversion.taskv2", "CONVERSION," + conversionTask.key(), payload);
        } catch (JacksonException e) {
            throw new IllegalStateException("Failed to serialize conversion task", e);
        }
    }
}
