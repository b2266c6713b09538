/*
 * Role of a tenant's users, kept as the raw string handed to parse, without checking its form.
 * asPermissionRole hands that same string to the permission client.
 */
package de.braretix.drive.common.authorization.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The role "TENANT,&lt;uuid&gt;" of the users of a tenant, resolved by the permission service. */
@ParametersAreNonnullByDefault
public final class TenantRole extends Role {

  /**
   * Private, so instances come only from parse inside this package.
   */
  private TenantRole(String role) {
    super(role);
  }

  @Nonnull
  static TenantRole parse(String role) {
    return new TenantRole(role);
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
