/*
 * Contract for removing a user group by id, or for storing its name, tenant and all-users flag.
 */
package de.braretix.drive.business.usergroup;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

public interface UserGroupModificationService {
    void deleteUserGroup(UserGroupId userGroupId);

    void saveUserGroup(UserGroupId id, String name, TenantId tenantId, boolean isAllUsersGroup);
}
