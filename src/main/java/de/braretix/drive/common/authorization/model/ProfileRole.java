/*
 * Role of one person, kept both as its role string and as the parsed PersonId.
 */
package de.braretix.drive.common.authorization.model;

import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The role "PROFILE,&lt;person id&gt;" of exactly one person. */
@ParametersAreNonnullByDefault
public final class ProfileRole extends Role {

  /**
   * parse strips exactly this prefix before reading the number.
   */
  static final String PREFIX = "PROFILE,";

  private final PersonId _personId;

  private ProfileRole(PersonId personId) {
    super(PREFIX + personId.getId());
    _personId = personId;
  }

  @Nonnull
  public static ProfileRole valueOf(PersonId personId) {
    return new ProfileRole(personId);
  }

  @Nonnull
  static ProfileRole parse(String role) {
    // E.g. "PROFILE,42" drops 8 characters and gives PersonId 42; a non-numeric rest throws
    // NumberFormatException.
    return new ProfileRole(new PersonId(Long.parseLong(role.substring(PREFIX.length()))));
  }

  @Nonnull
  public PersonId getPersonId() {
    return _personId;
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
