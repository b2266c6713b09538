package de.braretix.drive.business.usergroup;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Write side for user groups, used by the user group Kafka consumer to apply deletes and upserts.
 * Arguments are non-null unless marked.
 */
@ParametersAreNonnullByDefault
public interface UserGroupModificationService {
	/**
	 * Delete the user group.
	 *
	 * @param userGroupId
	 *          id of the user group to delete
	 */
	void deleteUserGroup(UserGroupId userGroupId);

	/**
	 * Insert or update the user group
	 *
	 * @param id
	 *          id of the user group to save
	 * @param name
	 *          name of the user group
	 * @param tenantId
	 *          id of the tenant this group belongs to
	 * @param isAllUsersGroup
	 *          whether the group represents the "all users" group
	 */
	void saveUserGroup(final UserGroupId id, final String name, final TenantId tenantId, final boolean isAllUsersGroup);
}
