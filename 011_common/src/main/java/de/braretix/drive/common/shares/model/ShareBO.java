/*
 * Named share item holding a map from permission role to share privilege.
 * getProfilePermissionsOnly narrows that map to roles tied to a person profile and keys them by
 * PersonId.
 */
package de.braretix.drive.common.shares.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.stream.EntryCollectors;
import de.braretix.toolbox.stream.EntryStream;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ShareBO {

	private final ItemId _id;

	private final String _name;

	private final ImmutableMap<Role, SharePrivilege> _permissions;

	public ShareBO(final ItemId id, final String name, final ImmutableMap<Role, SharePrivilege> permissions) {
		_id = id;
		_name = name;
		_permissions = permissions;
	}

	@Nonnull
	public ItemId getId() {
		return _id;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	@Nonnull
	public ImmutableMap<Role, SharePrivilege> getPermissions() {
		return _permissions;
	}

	@Nonnull
	public ImmutableMap<PersonId, SharePrivilege> getProfilePermissionsOnly() {
		// Roles whose getProfileId is empty map to a null key, and the nonNull filter drops them;
		// a role with a profile id becomes a PersonId key with its privilege unchanged.
		return EntryStream.from(_permissions)
		        .mapKey(role -> role.getProfileId().map(PersonId::new).orElse(null))
		        .filterKey(Objects::nonNull)
		        .collect(EntryCollectors.toImmutableMap());
	}

	@Override
	public String toString() {
		// The permission map is printed under the label "members".
		return MoreObjects.toStringHelper(this).add("id", _id).add("name", _name).add("members", _permissions)
		        .toString();
	}

}
