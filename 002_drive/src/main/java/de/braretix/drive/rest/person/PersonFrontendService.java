/*
 * Declares the contract for looking up persons by a set of ids. Results come back as either
 * business objects or frontend Person models, each in an immutable map keyed by PersonId.
 */
package de.braretix.drive.rest.person;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.models.Person;

import java.util.Set;

public interface PersonFrontendService {

  /**
   * Get persons by ids
   */
  ImmutableMap<PersonId, PersonBO> getPersons(Set<PersonId> personIds);

  /**
   * Get frontend persons by ids.
   */
  ImmutableMap<PersonId, Person> getFrontendPersons(Set<PersonId> personIds);

}
