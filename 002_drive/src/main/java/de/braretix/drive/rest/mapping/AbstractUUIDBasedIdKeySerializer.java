/*
 * Writes a UUID-backed id as a JSON object field name rather than as a value, so such ids can
 * serve as map keys. The name is the UUID's standard hyphenated text.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class AbstractUUIDBasedIdKeySerializer extends StdSerializer<AbstractUUIDBasedId> {

    public AbstractUUIDBasedIdKeySerializer() {
        super(AbstractUUIDBasedId.class);
    }
    
    @Override
    public void serialize(final AbstractUUIDBasedId value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {
        gen.writeName(value.getId().toString());
    }
}
