/*
 * Declares lookups of persons by a set of ids, returning either the business objects or the
 * frontend Person models, each in an immutable map keyed by person id.
 */
package de.braretix.drive.rest.person;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.models.Person;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface PersonFrontendService {

  @Nonnull
  ImmutableMap<PersonId, PersonBO> getPersons(Set<PersonId> ids);

  @Nonnull
  ImmutableMap<PersonId, Person> getFrontendPersons(Set<PersonId> personIds);

}
