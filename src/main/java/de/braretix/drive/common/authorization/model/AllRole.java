/*
 * Singleton role that every user holds, with the role string "ALL".
 */
package de.braretix.drive.common.authorization.model;

import javax.annotation.ParametersAreNonnullByDefault;

/** The role "ALL" that everybody has. */
@ParametersAreNonnullByDefault
public final class AllRole extends Role {

  public static final AllRole INSTANCE = new AllRole();

  private AllRole() {
    super("ALL");
  }

  @Override
  public <R> R accept(Visitor<R> visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean isStatic() {
    // Unlike the profile, item, tenant and user group roles, which return false.
    return true;
  }
}
