/*
 * Exposes an immutable set of roles for search.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.Role;

public interface SearchAuthorizationContext
{
	ImmutableSet<Role> getSearchRoles();
}
