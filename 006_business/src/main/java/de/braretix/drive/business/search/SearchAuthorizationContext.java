package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;

/** The context of the authorization to get all roles of the caller. */
public interface SearchAuthorizationContext
{
	/**
	 * Returns the roles of the searching person.
	 * Is expected to contain all applicable roles of the calling person.
	 *
	 * @return the roles of the caller.
	 */
	@Nonnull
	ImmutableSet<Role> getSearchRoles();
}
