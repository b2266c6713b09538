package de.braretix.permission.client.rest;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Streams;

import de.braretix.permission.client.model.Role;

import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * State of the test connector.
 */
@ParametersAreNonnullByDefault
public class TestPermissionRequestConnectorState
{
  /**
   * Keyed by replacement with the replaced roles as values, so hasRole and visibility can look up
   * a granted role directly.
   */
  private final LinkedHashMultimap<Role, Role> _mapping = LinkedHashMultimap.create();

  @Nonnull
  public TestPermissionRequestConnectorState reset()
  {
    _mapping.clear();
    return this;
  }

  /**
   * Assigns a role to a replacement for hasRoles operations.
   *
   * @param role The role that will be replaced.
   * @param replacement The role that replaces the given one.
   *
   * @return itself to enable method call chaining.
   */
  @Nonnull
  public TestPermissionRequestConnectorState addReplacement(final Role role, final Role replacement)
  {
    // Reversed on purpose: after addReplacement(a, b), a user holding a is granted b, and
    // searching b also yields a.
    _mapping.put(replacement, role);
    return this;
  }

  /**
   * ALL is granted by ALL alone, LOGGED_IN by ALL or LOGGED_IN, and any other role by its stored
   * roles, ALL, LOGGED_IN and itself.
   */
  @Nonnull
  Stream<Role> roles(final Role role)
  {
    if (role.isAll())
    {
      return Stream.of(Role.ALL);
    }

    if (role.isLoggedIn())
    {
      return Stream.of(Role.ALL, Role.LOGGED_IN);
    }

    final Stream<Role> storedRoles = _mapping.get(role).stream();
    return Streams.concat(storedRoles, Stream.of(Role.ALL, Role.LOGGED_IN, role));
  }

  /**
   * @param role the role to be processed.
   *
   * @return the roles granting the role that are search roles.
   */
  @Nonnull
  Stream<Role> searchRoles(final Role role)
  {
    return roles(role).filter(Role::isSearchRole);
  }

  boolean hasRole(final Role role, final Iterable<Role> userRoles)
  {
    if (role.isAll())
    {
      return true;
    }

    // Any user role other than ALL counts as logged in; empty userRoles gives false.
    if (role.isLoggedIn())
    {
      return Streams.stream(userRoles) //
          .anyMatch(userRole -> !userRole.isAll());
    }

    if (Streams.stream(userRoles).anyMatch(role::equals))
    {
      return true;
    }

    return Streams.stream(userRoles).anyMatch(_mapping.get(role)::contains);
  }

  @Nonnull
  Stream<Role> visibility(final String itemId)
  {
    // Visibility is modelled as the READ item role, so register it via addReplacement(r,
    // Role.itemRole("READ", itemId)).
    return _mapping.get(Role.itemRole("READ", itemId)).stream();
  }
}
