package de.braretix.drive.common.authorization.model;

import javax.annotation.ParametersAreNonnullByDefault;

/** A role that depends on a persisted item, e.g. the members of a chat. */
@ParametersAreNonnullByDefault
public final class ItemRole extends Role {

  public ItemRole(String role) {
    super(role);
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
