package de.braretix.drive.business.person;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

/**
 * Allows lookup of person data (e.g. via an integrated user service).
 * 
 */
public interface PersonService {

    /**
     * Gets multiple persons by their ids.
     * 
     * @return the person objects for the given ids. Non-existing ids must not be present in the result, there must be no
     *         {@code null} values.
     */
    ImmutableMap<PersonId, PersonBO> getPersonsByIds(final Set<PersonId> personIds);

    /**
     * Gets the person with the given id.
     * 
     * @return the person with the id
     * @throws NullPointerException
     *             if no such person can be found
     */
    PersonBO findPersonById(final PersonId personId);

}
