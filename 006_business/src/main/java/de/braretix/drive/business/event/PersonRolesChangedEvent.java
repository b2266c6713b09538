package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Event about roles being added to or removed from persons.
 */
@ParametersAreNonnullByDefault
public class PersonRolesChangedEvent extends AbstractImmutableEqualsObject {

	/**
	 * Set multimap: within one map a person holds each role at most once.
	 */
	private final ImmutableSetMultimap<PersonId, Role> _rolesToAdd;

	private final ImmutableSetMultimap<PersonId, Role> _rolesToRemove;

	/**
	 * Both multimaps are kept as given; being Guava immutable types, they cannot change after the
	 * event is built.
	 */
	public PersonRolesChangedEvent(
		final ImmutableSetMultimap<PersonId, Role> rolesToAdd,
		final ImmutableSetMultimap<PersonId, Role> rolesToRemove) {
		super(rolesToAdd, rolesToRemove);
		_rolesToAdd = rolesToAdd;
		_rolesToRemove = rolesToRemove;
	}

	/**
	 * @return roles to remove, grouped by person
	 */
	@Nonnull
	public ImmutableSetMultimap<PersonId, Role> getRolesToRemove() {
		return _rolesToRemove;
	}

	/**
	 * @return roles to add, grouped by person
	 */
	@Nonnull
	public ImmutableSetMultimap<PersonId, Role> getRolesToAdd() {
		return _rolesToAdd;
	}
}
