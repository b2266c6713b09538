package de.braretix.drive.common.person.model;

import de.braretix.drive.common.model.LongId;
import de.braretix.permission.client.model.Role;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PersonId
    extends LongId {

  public PersonId(long id) {
    super(id);
  }

  @Nonnull
  public static Optional<PersonId> parse(@Nullable String s) {
    if (s == null) {
      return Optional.empty();
    } else {
      try {
        return Optional.of(new PersonId(Long.parseLong(s)));
      } catch (NumberFormatException e) {
        return Optional.empty();
      }
    }
  }

  /**
   * Converts this person ID into a profile {@link Role} for permission checks.
   *
   * @return a {@link Role} for this person
   */
  @Nonnull
  public Role asPermissionRole() {
    // Uses the raw long value, not the PersonId wrapper.
    return Role.profileRole(getId());
  }

}
