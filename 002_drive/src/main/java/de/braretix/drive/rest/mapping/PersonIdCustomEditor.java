/*
 * Property editor mapping decimal text to a PersonId and back.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.person.model.PersonId;

public class PersonIdCustomEditor extends AbstractLongIdEditorSupport<PersonId> {

    @Override
    protected PersonId getId(final long id) {
        return new PersonId(id);
    }

}
