/*
 * Looks up several persons at once and returns an immutable map from person id to person business
 * object.
 */
package de.braretix.drive.business.person;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Handles persons. */
@ParametersAreNonnullByDefault
public interface PersonService
{
	@Nonnull
	public ImmutableMap<PersonId, PersonBO> getPersonsByIds(Set<PersonId> personIds);
}
