/*
 * Turns a JSON object field name into a PersonId map key by parsing the name as a long. The key
 * "42" gives PersonId 42, and a non-numeric key throws NumberFormatException.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.person.model.PersonId;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.KeyDeserializer;

public class PersonIdKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(final String key, final DeserializationContext ctxt) throws JacksonException {
        return new PersonId(Long.parseLong(key));
    }
    
}
