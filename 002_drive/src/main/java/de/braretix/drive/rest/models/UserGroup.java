/*
 * Share role for a user group, written with type USER_GROUP under ShareDetails. Its role id is the
 * group id's permission-role string, and the all-users flag is whatever value the instance was
 * built with.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

public class UserGroup implements ShareDetails.ShareRoleDetails {

  private final UserGroupId _id;

  private final String _name;
  private final boolean _isAllUsersGroup;

  public UserGroup(final UserGroupId id, final String name, final boolean isAllUsersGroup) {
    _id = id;
    _name = name;
    _isAllUsersGroup = isAllUsersGroup;
  }

  /**
   * Copies only id, name and the all-users flag from the business object.
   */
  public static UserGroup from(final UserGroupBO bo) {
    return new UserGroup(bo.getId(), bo.getName(), bo.isAllUsersGroup());
  }

  public UserGroupId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  @Override
  public String getRoleId() {
    return _id.asPermissionRole().asString();
  }

  @Override
  public boolean isAllUsersGroup() {
    return _isAllUsersGroup;
  }

}
