package de.braretix.drive.business.person;

import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

/** Modifies persons, so edit names, addresses and so on. */
@ParametersAreNonnullByDefault
public interface PersonModificationService
{
	/**
	 * Saves the given parameters for a person.
	 *
	 * @param personId
	 *            id of the person to modify
	 */
	void savePerson(PersonId personId,
					String firstName,
					String lastName,
					String email,
					String phoneNumber,
					String street,
					String city,
					boolean active,
					boolean admin,
					boolean visible);
}
