/*
 * Read access to user groups: a batch lookup that returns an immutable id-to-group map, and a
 * per-tenant lookup of the all-users group id, which may be null.
 */
package de.braretix.drive.business.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface UserGroupService {
    ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(Set<UserGroupId> userGroupIds);

    @Nullable UserGroupId getAllUsersGroupId(TenantId tenantId);
}
