/*
 * Builds REST Person models from PersonBO objects, either directly or by looking up an id in a map
 * of already loaded persons.
 */
package de.braretix.drive.rest.util;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.models.Person;

import java.util.Map;

public final class PersonUtil {

    private PersonUtil() {
    }

    public static Person personFromBO(PersonBO person) {
        return new Person(person.getId(), person.getFullname(), person.getImageUrl(), person.getProfileHash(), person.isActive(), person.isBlocked(), person.isDeleted());
    }

    public static Person personFromBO(Map<PersonId, PersonBO> knownPersons, PersonId id) {
        PersonBO person = knownPersons.get(id);
        // An id missing from the map yields a placeholder named "Unknown" with an empty image URL
        // and profile hash. It passes true for active and false for blocked and deleted.
        if(person == null) {
            return new Person(id, "Unknown", "", "", true, false, false);
        } else {
            return new Person(person.getId(), person.getFullname(), person.getImageUrl(), person.getProfileHash(), person.isActive(), person.isBlocked(), person.isDeleted());
        }
    }
}
