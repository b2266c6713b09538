package de.braretix.drive.common.authorization.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The role "USER_GROUP,&lt;uuid&gt;" of the members of a user group, resolved by the permission service. */
@ParametersAreNonnullByDefault
public final class UserGroupRole extends Role {

  private UserGroupRole(String role) {
    super(role);
  }

  @Nonnull
  static UserGroupRole parse(String role) {
    return new UserGroupRole(role);
  }

  @Nonnull
  public de.braretix.permission.client.model.Role asPermissionRole() {
    return de.braretix.permission.client.model.Role.create(getRoleString());
  }

  @Override
  public <R> R accept(Visitor<R> visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean isStatic() {
    return false;
  }
}
