/*
 * Declares the batch lookup of frontend UserGroup models by id, returned as an immutable map keyed
 * by UserGroupId.
 */
package de.braretix.drive.rest.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.rest.models.UserGroup;

import java.util.Set;

public interface UserGroupFrontendService {

  /**
   * Get userGroups by ids
   */
  ImmutableMap<UserGroupId, UserGroup> getUserGroupsByIds(Set<UserGroupId> userGroupIds);
}
