/*
 * Builds REST Person models from PersonBO objects, copying the id, full name, image URL, profile
 * hash and the active, blocked and deleted flags.
 */
package de.braretix.drive.rest.util;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.models.Person;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class PersonUtil {
    private PersonUtil() {
    }

    @Nonnull
    public static Person personFromBO(final PersonBO person) {
        return new Person(person.getId(), person.getFullname(), person.getImageUrl(), person.getProfileHash(),
            person.isActive(), person.isBlocked(), person.isDeleted());
    }

    @Nonnull
    public static Person personFromBO(final Map<PersonId, PersonBO> knownPersons, final PersonId id) {
        PersonBO person = knownPersons.get(id);
        // A missing id yields a placeholder named "Unknown" that keeps the requested id, has an
        // empty image URL and profile hash, and is active, not blocked and not deleted.
        if (person == null) {
            return new Person(id, "Unknown", "", "", true, false, false);
        }
        return new Person(person.getId(), person.getFullname(), person.getImageUrl(), person.getProfileHash(),
            person.isActive(), person.isBlocked(), person.isDeleted());
    }
}
