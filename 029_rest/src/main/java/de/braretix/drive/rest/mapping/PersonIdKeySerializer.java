/*
 * Writes PersonId map keys as their decimal id, so PersonId 9 becomes the field name "9", which
 * PersonIdKeyDeserializer parses back. Keys of any other type fall through to Jackson's dynamic
 * key serializer.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdKeySerializers;

import de.braretix.drive.common.person.model.PersonId;

import java.io.IOException;

public class PersonIdKeySerializer extends StdKeySerializers.Dynamic {

    private static final long serialVersionUID = 1L;

    @Override
    public void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider) throws IOException {
        if (value instanceof PersonId) {
            g.writeFieldName(String.valueOf(((PersonId) value).getId()));
        } else {
            super.serialize(value, g, provider);
        }

    }
}
