/*
 * Plugs PersonId into the long-id deserializer, so JSON text "15" becomes new PersonId(15).
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.person.model.PersonId;

public class PersonIdDeserializer extends AbstractLongIdDeserializer<PersonId> {

    private static final long serialVersionUID = 1L;

    public PersonIdDeserializer() {
        super(PersonId.class);
    }

    /**
     * Called only with a long that has already been parsed successfully.
     */
    @Override
    protected PersonId getId(final long longValue) {
        return new PersonId(longValue);
    }
}
