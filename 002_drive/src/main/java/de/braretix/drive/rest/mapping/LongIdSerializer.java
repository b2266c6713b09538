/*
 * Writes any long-based id as a JSON string rather than as a number, so id 42 is written as "42".
 * AbstractLongIdDeserializer reads such text back.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.LongId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class LongIdSerializer extends StdSerializer<LongId> {

    public LongIdSerializer() {
        super(LongId.class);
    }
    
    @Override
    public void serialize(final LongId value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {
        gen.writeString(Long.toString(value.getId()));
    }
}
