/*
 * Jackson deserializer that turns a string into a UserGroupId. It parses the string as an ItemId
 * and converts only ids of type USER_GROUP, using the item's value as a UUID.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class UserGroupIdDeserializer extends FromStringDeserializer<UserGroupId> {
	private static final long serialVersionUID = 1L;

	public UserGroupIdDeserializer() {
		super(UserGroupId.class);
	}

	@Override
	@CheckForNull
	protected UserGroupId _deserialize(final String value, final DeserializationContext ctxt) throws IOException {
		final ItemId itemId = ItemId.valueOf(value);
		// A null ItemId or any other item type yields null instead of an exception.
		if (itemId != null && itemId.getType().equals(ItemType.USER_GROUP)) {
			// UUID.fromString throws IllegalArgumentException if the value part is not in UUID
			// form.
			return new UserGroupId(UUID.fromString(itemId.getValue()));
		}
		return null;
	}
}
