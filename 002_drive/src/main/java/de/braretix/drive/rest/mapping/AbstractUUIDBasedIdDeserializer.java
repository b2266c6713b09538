/*
 * Base Jackson deserializer for UUID-backed id types. Jackson's own UUID deserializer parses the
 * token into a UUID, and the subclass's createId factory then wraps it.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.util.UUID;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.jdk.UUIDDeserializer;
import tools.jackson.databind.deser.std.StdDeserializer;

public abstract class AbstractUUIDBasedIdDeserializer<T extends AbstractUUIDBasedId> extends StdDeserializer<T> {

    /**
     * The field is static, so one UUID deserializer is shared by every instance and every
     * subclass.
     */
    private static final UUIDDeserializer UUID_DESERIALIZER = new UUIDDeserializer();

    public AbstractUUIDBasedIdDeserializer(final Class<T> deserializedClass) {
        super(deserializedClass);
    }

    @Override
    public T deserialize(final JsonParser jp, final DeserializationContext ctxt)
            throws JacksonException {

        return createId(UUID_DESERIALIZER.deserialize(jp, ctxt));
    }

    public abstract T createId(UUID uuid);

}
