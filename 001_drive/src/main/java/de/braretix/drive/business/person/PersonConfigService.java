/*
 * Reads and stores one configuration object per person; reading is declared never to return null.
 */
package de.braretix.drive.business.person;

import de.braretix.drive.common.person.model.PersonConfigBO;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface PersonConfigService
{
	@Nonnull
	PersonConfigBO getPersonConfig(PersonId personId);

	void savePersonConfig(PersonId personId, PersonConfigBO config);
}
