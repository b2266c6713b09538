/*
 * Consumes person records from a Kafka topic, parses each JSON payload and passes its fields to
 * PersonModificationService.savePerson inside a Spring transaction. listen only wraps
 * processRecord to log failures. JSON parse errors are logged and dropped, while other runtime
 * errors, such as a non-numeric id, are logged and rethrown.
 */
package de.braretix.drive.business.person.impl;

import de.braretix.drive.business.person.PersonModificationService;
import de.braretix.drive.common.person.model.PersonId;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Kafka consumer for person changes which saves person data into the database.
 * 
 */
@Service
public class PersonChangesConsumerImpl {

    // @formatter:off
    private static final Logger LOG = LoggerFactory.getLogger(PersonChangesConsumerImpl.class);
    private static final String TOPIC_NAME = "just.persons";

    private final PersonModificationService _personModificationService;
    private final JsonMapper _jsonMapper;

    @Autowired
    public PersonChangesConsumerImpl(final PersonModificationService personModificationService, final JsonMapper jsonMapper) {
        _personModificationService = personModificationService;
        _jsonMapper = jsonMapper;
    }

    // @formatter:on

    @KafkaListener(topics = TOPIC_NAME, containerFactory = "personChangesListenerContainerFactory", id = "personChangesConsumer")
    @Transactional
    public void listen(@Header("kafka_receivedMessageKey") final String key, @Payload final @Nullable String payload) {
        try {
            processRecord(key, payload);
        } catch (RuntimeException e) {
            LOG.error("Failed to process person change from topic {}", TOPIC_NAME, e);
            // Rethrowing lets the @Transactional boundary roll back, as Spring does by default for
            // runtime exceptions, and passes the error on to the listener container.
            throw e;
        }
    }

    private void processRecord(final String key, final @Nullable String payload) {
        LOG.info("Received person change for key {}", key);
        try {
            JsonNode value = _jsonMapper.readTree(payload);
            // Valid JSON that is not an object, such as an array or a plain number, is skipped
            // without saving or logging.
            if (value == null || !value.isObject()) {
                return;
            }
            // findPath searches the whole tree for the first field with each name, so nested
            // fields also match; a non-numeric id makes Long.parseLong throw
            // NumberFormatException, which escapes to listen.
            _personModificationService.savePerson(new PersonId(Long.parseLong(value.findPath("id").asString())), value
                    .findPath("email").asString(), value.findPath("fullName").asString(), value.findPath("firstName")
                    .asString(), value.findPath("lastName").asString(), value.findPath("imageUrl").asString(), value
                    .findPath("profileHash").asString(), value.findPath("active").asBoolean(), value.findPath("blocked")
                    .asBoolean(), value.findPath("deleted").asBoolean(), value.findPath("tenantId").asString());
        } catch (JacksonException e) {
            // The payload is logged in full and the exception is not rethrown, so the record is
            // dropped without a rollback.
            LOG.error("Could not parse JSON: {}", payload, e);
        }
    }

}
