/*
 * Serializes any UUID-based id as just its inner id value, leaving the output format to whatever
 * serializer the generator picks for that value, so the wrapper object never appears in the JSON.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.io.IOException;

public class AbstractUUIDBasedIdSerializer extends StdSerializer<AbstractUUIDBasedId> {

    private static final long serialVersionUID = 1L;

    public AbstractUUIDBasedIdSerializer() {
        super(AbstractUUIDBasedId.class);
    }

    @Override
    public void serialize(final AbstractUUIDBasedId value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        jgen.writeObject(value.getId());
    }
}
