package de.braretix.drive.business.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Read side for user groups.
 */
@ParametersAreNonnullByDefault
public interface UserGroupService
{

  /**
   * Gets all the user groups with the specified ids.
   *
   * @param userGroupIds
   *          set of userGroupIds to fetch
   * @return map of id to userGroup for each group referenced.
   */
  @Nonnull
  ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(final Set<UserGroupId> userGroupIds);

  /**
   * May return null, so callers must check the result before using it.
   */
  @CheckForNull
  UserGroupId getAllUsersGroupId(final TenantId tenantId);
}
