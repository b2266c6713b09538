/*
 * Wraps a numeric person identifier, builds it from text and maps it to a permission role.
 */
package de.braretix.drive.common.person.model;

import de.braretix.drive.common.model.LongId;
import de.braretix.permission.client.model.Role;

import java.util.Optional;

import javax.annotation.Nullable;

public class PersonId extends LongId {

  public PersonId(final long id) {
    super(id);
  }

  /**
   * Returns empty for null, non-numeric or out-of-range text instead of throwing; for example "42"
   * gives id 42 and "4x" gives empty.
   */
  public static Optional<PersonId> parse(@Nullable final String s) {
    if (s == null) {
      return Optional.empty();
    }
    try {
      return Optional.of(new PersonId(Long.parseLong(s)));
    } catch (final NumberFormatException e) {
      return Optional.empty();
    }
  }

  /**
   * Derives the profile role from this id's long value.
   */
  public Role asPermissionRole() {
    return Role.profileRole(getId());
  }

}
