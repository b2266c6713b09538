/*
 * Event carrying the ids of updated persons as an immutable set, built from a set or from a single
 * id.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Fired when a person has been updated.
 */
@ParametersAreNonnullByDefault
public class PersonUpdatedEvent extends AbstractImmutableEqualsObject
{
    private final ImmutableSet<PersonId> _personIds;

    public PersonUpdatedEvent(final ImmutableSet<PersonId> personIds)
    {
        super(personIds);
        // The given set is already immutable, so it is stored and passed up without copying.
        _personIds = personIds;
    }

    public PersonUpdatedEvent(final PersonId personId)
    {
        // A single id becomes a one-element set, and a null id throws.
        this(ImmutableSet.of(personId));
    }

    @Nonnull
    public ImmutableSet<PersonId> getPersonIds()
    {
        return _personIds;
    }
}
