/*
 * Reads persons in bulk, keyed by id, and stores one person's data given as a PersonCreateModel.
 */
package de.braretix.drive.persistence.person;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

public interface PersonDAO {

	ImmutableMap<PersonId, PersonBO> getPersons(Set<PersonId> personsIds);

	void insertOrUpdate(PersonCreateModel personCreateModel);
}
