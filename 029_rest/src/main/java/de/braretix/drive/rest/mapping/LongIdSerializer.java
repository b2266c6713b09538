/*
 * Writes any LongId as a JSON string of its decimal value rather than as a JSON number, so 42
 * becomes "42". AbstractLongIdDeserializer reads values through a StringDeserializer and parses
 * that text back.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.braretix.drive.common.model.LongId;

import java.io.IOException;

public class LongIdSerializer extends StdSerializer<LongId> {

    private static final long serialVersionUID = 1L;

    public LongIdSerializer() {
        super(LongId.class);
    }

    @Override
    public void serialize(final LongId value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
        gen.writeString(Long.toString(value.getId()));
    }
}
