/*
 * Plain holder for a user group: its id, its name, the tenant it belongs to, and a flag for the
 * tenant-wide group.
 */
package de.braretix.drive.common.usergroup.model;

import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupBO {

	private final UserGroupId _id;

	private final String _name;

	/**
	 * Ties the group to one tenant, which fixes whose users the all-users flag covers.
	 */
	private final TenantId _tenantId;

	private final boolean _allUsersGroup;

	public UserGroupBO(final UserGroupId id, final String name, final TenantId tenantId, final boolean allUsersGroup) {
		_id = id;
		_name = name;
		_tenantId = tenantId;
		_allUsersGroup = allUsersGroup;
	}

	@Nonnull
	public UserGroupId getId() {
		return _id;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	@Nonnull
	public TenantId getTenantId() {
		return _tenantId;
	}

	/**
	 * {@code true} for the group of all users of the tenant.
	 */
	public boolean isAllUsersGroup() {
		return _allUsersGroup;
	}

}
