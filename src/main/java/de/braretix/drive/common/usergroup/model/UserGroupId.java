package de.braretix.drive.common.usergroup.model;

import de.braretix.drive.common.model.AbstractUUIDBasedId;
import de.braretix.permission.client.model.Role;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupId extends AbstractUUIDBasedId {

  public UserGroupId(UUID id) {
    super(id);
  }

  /** Parses a plain UUID; empty for {@code null} or anything else. */
  @Nonnull
  public static Optional<UserGroupId> parse(@Nullable String s) {
    try {
      return s == null ? Optional.empty() : Optional.of(new UserGroupId(UUID.fromString(s)));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /** The user group role ("USER_GROUP,uuid") of the permission service. */
  @Nonnull
  public Role asPermissionRole() {
    return Role.userGroupRole(getId());
  }
}
