/*
 * Writes a UUID-backed id as a plain JSON string holding the UUID's standard hyphenated text. This
 * is the form that the UUID-based deserializers in this package read back.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class AbstractUUIDBasedIdSerializer extends StdSerializer<AbstractUUIDBasedId> {

    public AbstractUUIDBasedIdSerializer() {
        super(AbstractUUIDBasedId.class);
    }
    
    @Override
    public void serialize(final AbstractUUIDBasedId value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {
        gen.writeString(value.getId().toString());
    }
}
