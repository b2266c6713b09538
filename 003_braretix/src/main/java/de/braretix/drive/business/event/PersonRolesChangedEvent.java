package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Event for roles of persons that have been added or removed.
 */
@ParametersAreNonnullByDefault
public class PersonRolesChangedEvent extends AbstractImmutableEqualsObject {
	/**
	 * Keyed by person. Nothing here stops the same person from appearing in both maps.
	 */
	private final ImmutableSetMultimap<PersonId, Role> _rolesToAdd;

	private final ImmutableSetMultimap<PersonId, Role> _rolesToRemove;

	/**
	 * Constructor.
	 *
	 * @param rolesToAdd
	 * 		the roles that have been added
	 * @param rolesToRemove
	 * 		the roles that have been removed
	 */
	public PersonRolesChangedEvent(final ImmutableSetMultimap<PersonId, Role> rolesToAdd,
			final ImmutableSetMultimap<PersonId, Role> rolesToRemove) {
		// The superclass receives exactly these two maps; keep its argument list in step with the
		// fields whenever one is added or removed.
		super(rolesToAdd, rolesToRemove);
		_rolesToAdd = rolesToAdd;
		_rolesToRemove = rolesToRemove;
	}

	@Nonnull
	public ImmutableSetMultimap<PersonId, Role> getRolesToRemove() {
		return _rolesToRemove;
	}

	@Nonnull
	public ImmutableSetMultimap<PersonId, Role> getRolesToAdd() {
		return _rolesToAdd;
	}
}
