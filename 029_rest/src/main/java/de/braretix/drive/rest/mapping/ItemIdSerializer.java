/*
 * Writes each ItemId to JSON as a plain string of its id value, so the wrapper type never appears.
 * Unlike LongIdSerializer, no number conversion is needed, since getId() feeds writeString
 * directly.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.braretix.drive.common.item.model.ItemId;

import java.io.IOException;

public class ItemIdSerializer extends StdSerializer<ItemId> {

    private static final long serialVersionUID = 1L;

    public ItemIdSerializer() {
        super(ItemId.class);
    }

    @Override
    public void serialize(final ItemId value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
        gen.writeString(value.getId());
    }
}
