/*
 * Persistence contract for user groups: delete by id, upsert, bulk lookup by ids, and the
 * all-users group of a tenant.
 */
package de.braretix.drive.persistence.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface UserGroupDAO {

  void deleteGroup(UserGroupId userGroupId);

  void insertOrUpdate(UserGroupCreateModel userGroupCreateModel);

  ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(Set<UserGroupId> ids);

  /**
   * Null means the tenant has no group flagged as its all-users group.
   */
  @Nullable UserGroupId getAllUsersGroupId(TenantId tenantId);

}
