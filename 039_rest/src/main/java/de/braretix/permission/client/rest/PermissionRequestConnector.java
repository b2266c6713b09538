package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Provides an interface to request a permissions check of an action assigned to a user.
 */
@ParametersAreNonnullByDefault
public interface PermissionRequestConnector
{
  /**
   * @param apiRoles the roles identifying the action.
   * @param userRoles the roles of the user.
   *
   * @return the roles that were resolved as allowed.
   */
  @Nonnull
  default ImmutableSet<Role> filterRoles(final Iterable<Role> apiRoles, final Iterable<Role> userRoles)
  {
    // Only OK passes; NOT_ALLOWED, NOT_FOUND and any other result drop the role.
    final ImmutableMap<Role, AuthorizationResult> map = hasRoles(apiRoles, userRoles);
    final AuthorizationResult result = AuthorizationResult.OK;
    return ImmutableSet.copyOf(Maps.filterValues(map, result::equals).keySet());
  }

  /**
   * Checks for each X roles of a person if the person has either X or some other role that is stored for X.
   *
   * @param apiRolesPerPerson a set multimap that has persons per key and assigned roles as a value set for that
   *                          person.
   *
   * @return a valid set multimap of the allowed roles per person.
   */
  @Nonnull
  default ImmutableSetMultimap<Role, Role> filterRoles(SetMultimap<Role, Role> apiRolesPerPerson)
  {
    // One hasRoles request per person, with that person as the sole user role. Persons without any
    // allowed role add nothing and so are absent from the result.
    final ImmutableSetMultimap.Builder<Role, Role> results = ImmutableSetMultimap.builder();
    apiRolesPerPerson.asMap().forEach((person, actions) -> results.putAll( //
        person,
        filterRoles(actions, ImmutableSet.of(person))));

    return results.build();
  }

  /**
   * @param rolesToResolve the roles identifying the action.
   * @param userRoles the roles of the user.
   *
   * @return the authorization result per role.
   */
  @Nonnull
  ImmutableMap<Role, AuthorizationResult> hasRoles(final Iterable<Role> rolesToResolve, final Iterable<Role> userRoles);

  /**
   * Searches for persons assigned or inherit the given role.
   *
   * @param role A role to search for.
   *
   * @return A set of roles that directly or indirectly have the role.
   */
  @Nonnull
  default ImmutableSet<Role> searchRoles(Role role)
  {
    // get() on a missing key gives an empty set, never null.
    return searchRoles(ImmutableSet.of(role)).get(role);
  }

  /**
   * Searches for persons assigned or inherit the given role.
   *
   * @param roles A set roles to search for.
   *
   * @return A set multimap containing roles that directly or indirectly have the role per role.
   */
  @Nonnull
  ImmutableSetMultimap<Role, Role> searchRoles(Iterable<Role> roles);

  /**
   * Queries for the access control lists for given ids.
   *
   * @param itemIds to query for.
   *
   * @return a collection of roles per id.
   */
  @Nonnull
  ImmutableSetMultimap<String, Role> visibility(Iterable<String> itemIds);

  /**
   * Queries for the access control lists for a given id.
   *
   * @param itemId to query for
   *
   * @return A set of roles that have at least read access for that id.
   */
  @Nonnull
  default ImmutableSet<Role> visibility(String itemId)
  {
    // get() on a missing key gives an empty set, never null.
    return visibility(ImmutableSet.of(itemId)).get(itemId);
  }

  /**
   * Checks if an application is alive.
   *
   * @return True if alive false otherwise.
   */
  boolean heartbeat();
}
