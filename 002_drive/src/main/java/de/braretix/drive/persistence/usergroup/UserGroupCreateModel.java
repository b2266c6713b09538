/*
 * Mutable holder of the values used to insert or update one user group row. Its chained setters
 * return the same instance. The mapper SQL reads the fields directly by their names (_id, _name,
 * _tenantId, _isAllUsersGroup).
 */
package de.braretix.drive.persistence.usergroup;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import org.jspecify.annotations.Nullable;

public class UserGroupCreateModel {

  final UserGroupId _id;
  @Nullable String _name;
  /**
   * Defaults to false unless setIsAllUsersGroup is called.
   */
  boolean _isAllUsersGroup;

  public UserGroupCreateModel(UserGroupId id) {
    super();
    _id = id;
  }

  public UserGroupCreateModel setName(@Nullable String name) {
    _name = name;
    return this;
  }

  public UserGroupCreateModel setIsAllUsersGroup(boolean isAllUsersGroup) {
    _isAllUsersGroup = isAllUsersGroup;
    return this;
  }

  /**
   * Stays null unless setTenantId is called, and is then bound as null by both the insert and
   * update statements.
   */
  TenantId _tenantId;
  
  public UserGroupCreateModel setTenantId(
      TenantId tenantId) {
    _tenantId = tenantId;
    return this;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(UserGroupCreateModel.class)
        .add("id", _id)
        .add("name", _name)
        .add("tenantId", _tenantId)
        .add("isAllUsersGroup", _isAllUsersGroup)
        .toString();
  }
}
