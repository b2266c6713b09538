/*
 * Immutable event that names one or more persons whose data changed; the id set goes to the base
 * class constructor and is also kept for the getter.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PersonUpdatedEvent extends AbstractImmutableEqualsObject {
    private final ImmutableSet<PersonId> _personIds;

    /**
     * The same set instance is handed to the base class and stored in the field, so both see
     * identical contents.
     */
    public PersonUpdatedEvent(ImmutableSet<PersonId> personIds) {
        super(personIds);
        _personIds = personIds;
    }

    /**
     * Single-id form; ImmutableSet.of throws on a null id.
     */
    public PersonUpdatedEvent(PersonId personId) {
        this(ImmutableSet.of(personId));
    }

    @Nonnull
    public ImmutableSet<PersonId> getPersonIds() {
        return _personIds;
    }
}
