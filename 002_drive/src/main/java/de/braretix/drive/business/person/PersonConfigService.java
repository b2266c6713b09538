package de.braretix.drive.business.person;

import de.braretix.drive.common.person.model.PersonConfigBO;
import de.braretix.drive.common.person.model.PersonId;

/**
 * Allows saving configuration options and settings per person
 */
public interface PersonConfigService {

    /**
     * Gets the configuration for the provided person id.
     * 
     * @param person Id of the person to get config for
     * @return The current config of the person
     */
    PersonConfigBO getPersonConfig(final PersonId person);

    /**
     * Saves the (changed) config for the provided person id.
     * 
     * @param person Id of the person to save config for
     * @param config The new config of the person
     */
    void savePersonConfig(final PersonId person,
            final de.braretix.drive.common.person.model.PersonConfigBO config);

}
