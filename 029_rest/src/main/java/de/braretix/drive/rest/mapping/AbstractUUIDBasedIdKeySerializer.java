/*
 * Writes map keys that are UUID-based ids as the canonical string of their UUID, and leaves keys
 * of any other type to Jackson's dynamic key serializer.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdKeySerializers;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.io.IOException;
import java.util.UUID;

public class AbstractUUIDBasedIdKeySerializer extends StdKeySerializers.Dynamic {

    private static final long serialVersionUID = 1L;

    @Override
    public void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider) throws IOException {
        if (value instanceof AbstractUUIDBasedId) {
            // getId() is cast to UUID, so the id's inner value must be a UUID.
            g.writeFieldName(((UUID) ((AbstractUUIDBasedId) value).getId()).toString());
        } else {
            super.serialize(value, g, provider);
        }
    }
}
