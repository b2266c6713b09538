/*
 * Declares read access to user groups, alongside the save and delete operations in
 * UserGroupModificationService.
 */
package de.braretix.drive.business.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Provides access to user groups.
 */
@ParametersAreNonnullByDefault
public interface UserGroupService
{
  /**
   * Looks up several groups in one call and returns an immutable map from id to group; the result
   * is never null.
   */
  @Nonnull
  ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(Set<UserGroupId> userGroupIds);
}
