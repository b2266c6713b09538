package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Data access object for roles of persons.
 */
@ParametersAreNonnullByDefault
public interface PersonRoleDAO {
	/**
	 * Adds roles to a user.
	 *
	 * @param roles
	 *            the roles to add
	 */
	void addRoles(SetMultimap<PersonId, Role> roles);

	/**
	 * Removes roles from users.
	 *
	 * @param roles
	 *            the roles to remove
	 */
	void removeRoles(SetMultimap<PersonId, Role> roles);

	/**
	 * Queries for a set of {@link Role}s, which persons have that role.
	 *
	 * <p>
	 * You can use this method to check if a person has a known set of roles, but you should not use it to get all
	 * persons of a role.
	 *
	 * @param rolesToCheck
	 *            The roles to check.
	 * @return the found roles
	 */
	@Nonnull
	ImmutableSetMultimap<PersonId, Role> hasRoles(SetMultimap<PersonId, Role> rolesToCheck);

	/**
	 * Queries for a set of {@link Role}s, which persons have that role.
	 *
	 * @param roles
	 *            the roles
	 * @return the found roles
	 */
	@Nonnull
	ImmutableSetMultimap<Role, PersonId> getPersonWithRoles(Set<? extends Role> roles);
}
