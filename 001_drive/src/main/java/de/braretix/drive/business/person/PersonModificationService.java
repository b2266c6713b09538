package de.braretix.drive.business.person;

import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The boolean flags are stored as given; deleted also triggers cleanup in the implementation.
 */
@ParametersAreNonnullByDefault
public interface PersonModificationService
{
	/**
	 * Creates a new person if a corresponding row for the PersonId does not exist, yet.
	 * Otherwise the Person will be updated with data of the parameters.
	 */
	void savePerson(final PersonId personId,
			final String email,
			final String fullname,
			final String firstname,
			final String lastname,
			final String imageUrl,
			final String profileHash,
			final boolean active,
			final boolean blocked,
			final boolean deleted,
			final @Nullable String tenantIdString);
}
