/*
 * Static helpers over permission-service roles.
 */
package de.braretix.drive.common;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.permission.client.model.Role;

import java.util.Optional;
import java.util.Set;

public final class Roles {

  private Roles() {
  }

  /** The persons named by the profile roles among the given roles. */
  public static ImmutableSet<PersonId> toPersonIds(Set<Role> roles) {
    // Roles without a profile id are dropped and repeated ids collapse; e.g. two profile roles for
    // 7 and a tenant role give {7}.
    return roles.stream()
        .map(Role::getProfileId)
        .filter(Optional::isPresent)
        .map(id -> new PersonId(id.get()))
        .collect(ImmutableSet.toImmutableSet());
  }
}
