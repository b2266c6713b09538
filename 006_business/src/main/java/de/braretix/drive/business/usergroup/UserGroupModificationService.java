/*
 * Declares the write side for user groups: saving a group's name under its id and deleting a group
 * by id.
 */
package de.braretix.drive.business.usergroup;

import de.braretix.drive.common.usergroup.model.UserGroupId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Responsible for storing and deleting user groups.
 */
@ParametersAreNonnullByDefault
public interface UserGroupModificationService
{
  void deleteUserGroup(UserGroupId userGroupId);

  void saveUserGroup(UserGroupId userGroupId, String name);
}
