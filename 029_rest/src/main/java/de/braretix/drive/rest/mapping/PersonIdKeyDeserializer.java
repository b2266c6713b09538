/*
 * Reads JSON object keys back into PersonId by parsing them as decimal longs, the inverse of
 * PersonIdKeySerializer. A key such as "9" gives PersonId 9, while a non-numeric key throws
 * NumberFormatException.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import de.braretix.drive.common.person.model.PersonId;

import java.io.IOException;

public class PersonIdKeyDeserializer extends KeyDeserializer {

    @Override
    public PersonId deserializeKey(final String key, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return new PersonId(Long.parseLong(key));
    }
}
