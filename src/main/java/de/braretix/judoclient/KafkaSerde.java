/*
 * Gives Kafka a JSON serializer and deserializer for one model class, using Jackson's shared
 * JsonMapper. Subclasses only name that class through getClassType.
 */
package de.braretix.judoclient;

import javax.annotation.Nonnull;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

import tools.jackson.databind.json.JsonMapper;

/**
 * Kafka serde writing and reading a model class as JSON.
 */
public abstract class KafkaSerde<T> implements Serde<T> {

    @Nonnull
    public abstract Class<T> getClassType();

    @Override
    public Serializer<T> serializer() {
        // Null maps to null in both directions, so tombstone records stay null instead of becoming
        // the JSON text null.
        return (topic, data) -> data == null ? null : JsonMapper.shared().writeValueAsBytes(data);
    }

    @Override
    public Deserializer<T> deserializer() {
        return (topic, data) -> data == null ? null : JsonMapper.shared().readValue(data, getClassType());
    }
}
