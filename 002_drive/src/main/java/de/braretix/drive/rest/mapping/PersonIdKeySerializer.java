/*
 * Writes a PersonId as a JSON object field name holding its id as decimal text, so maps keyed by
 * PersonId serialize as objects. PersonIdKeyDeserializer parses these names back.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.person.model.PersonId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class PersonIdKeySerializer extends StdSerializer<PersonId> {

    public PersonIdKeySerializer() {
        super(PersonId.class);
    }
    
    @Override
    public void serialize(final PersonId value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {
        gen.writeName(String.valueOf(value.getId()));
    }
}
