/*
 * Writes an ItemId as a JSON string holding the text returned by its getId, the same text that
 * ItemIdCustomEditor prints.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.item.model.ItemId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ItemIdSerializer extends StdSerializer<ItemId> {

    public ItemIdSerializer() {
        super(ItemId.class);
    }
    
    @Override
    public void serialize(final ItemId value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {
        gen.writeString(value.getId());
    }

}
