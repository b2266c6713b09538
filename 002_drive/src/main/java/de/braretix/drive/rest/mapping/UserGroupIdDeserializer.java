/*
 * Jackson deserializer that reads a string as an item id and, when that id names a user group,
 * builds a UserGroupId from it. Parsing is delegated to ItemId.valueOf, and the UUID is taken from
 * the item id's value part.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.FromStringDeserializer;

public final class UserGroupIdDeserializer extends FromStringDeserializer<UserGroupId> {

    public UserGroupIdDeserializer() {
        super(UserGroupId.class);
    }

    @Override
    protected @Nullable UserGroupId _deserialize(final String value, final DeserializationContext ctxt) throws JacksonException {
        // only item ids of type USER_GROUP are mapped, anything else yields null
        ItemId itemId = ItemId.valueOf(value);
        if (itemId != null && itemId.getType().equals(ItemType.USER_GROUP)) {
            // The value part must be UUID text, or UUID.fromString throws
            // IllegalArgumentException.
            return new UserGroupId(UUID.fromString(itemId.getValue()));
        }
        else {
            return null;
        }
    }

}
