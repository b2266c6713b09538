/*
 * UUID-based tenant identifier that can be parsed from an item id string and turned into
 * permission-service roles.
 */
package de.braretix.drive.common.tenant.model;

import de.braretix.drive.common.authorization.model.PermissionAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractUUIDBasedId;
import de.braretix.permission.client.model.Role;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TenantId extends AbstractUUIDBasedId {

	public TenantId(final UUID id) {
		super(id);
	}

	@Nonnull
	public static Optional<TenantId> parse(@Nullable final String s) {
		try {
			final ItemId itemId = ItemId.valueOf(s);
			if (itemId == null || !itemId.getType().equals(ItemType.TENANT)) {
				return Optional.empty();
			}

			return Optional.of(new TenantId(UUID.fromString(itemId.getValue())));
		} catch (final IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	@Nonnull
	public Role asPermissionRole() {
		return Role.tenantRole(this.getId());
	}

	@Nonnull
	public Role asPermissionItemRole(final PermissionAction action) {
		// The item role is keyed by the action's enum constant name and by the string form of this
		// tenant's tenant role, so each action gives a distinct role for the same tenant.
		return Role.itemRole(action.name(), Role.tenantRole(this.getId()).asString());
	}

	@Nonnull
	public static TenantId random() {
		return new TenantId(UUID.randomUUID());
	}

}
