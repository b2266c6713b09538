/*
 * Answers permission queries from an in-memory TestPermissionRequestConnectorState instead of a
 * service. state() is the single abstract method, so a lambda or method reference can implement
 * the interface. Each default method calls state() anew, so changes made to the state show in the
 * next query. create() shares one state across threads, while withThreadLocalState() gives each
 * thread its own.
 */
package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Streams;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A test implementation that can be modified to return a custom set of roles. For every user roles and custom roles are
 * mixed.
 */
@ParametersAreNonnullByDefault
@FunctionalInterface
public interface TestPermissionRequestConnector extends PermissionRequestConnector
{
  @Nonnull
  TestPermissionRequestConnectorState state();

  @Override
  default ImmutableMap<Role, AuthorizationResult> hasRoles(final Iterable<Role> apiRoles,
                                                           final Iterable<Role> userRoles)
  {
    // Each role gets OK or NOT_ALLOWED, never NOT_FOUND.
    return Streams.stream(apiRoles).collect(ImmutableMap.toImmutableMap( //
        Function.identity(),
        role -> state().hasRole(role, userRoles) ? AuthorizationResult.OK : AuthorizationResult.NOT_ALLOWED));
  }

  @Override
  default ImmutableSetMultimap<Role, Role> searchRoles(final Iterable<Role> roles)
  {
    // Values form sets, so a search role reached through several replacements appears once per
    // key.
    return Streams.stream(roles).collect(//
        ImmutableSetMultimap.flatteningToImmutableSetMultimap( //
            Function.identity(),
            state()::searchRoles));
  }

  /**
   * Reads the state directly instead of building a one-key multimap.
   */
  @Override
  default ImmutableSet<Role> searchRoles(final Role role)
  {
    return state().searchRoles(role).collect(ImmutableSet.toImmutableSet());
  }

  @Override
  default ImmutableSetMultimap<String, Role> visibility(Iterable<String> itemIds)
  {
    // Deduplicates the ids before collecting, matching the REST connector's /visibility handling.
    return Streams
        .stream(itemIds) //
        .distinct() //
        .collect(ImmutableSetMultimap.flatteningToImmutableSetMultimap(Function.identity(), state()::visibility));
  }

  @Override
  default ImmutableSet<Role> visibility(String itemId)
  {
    return state().visibility(itemId).collect(ImmutableSet.toImmutableSet());
  }

  @Override
  default boolean heartbeat()
  {
    // No service exists to be unreachable, so this always reports alive.
    return true;
  }

  /**
   * @return a new connector that uses a shared state among threads.
   */
  @Nonnull
  static TestPermissionRequestConnector create()
  {
    // The lambda captures this one state, so every caller on any thread reads and changes the same
    // mapping.
    final TestPermissionRequestConnectorState state = new TestPermissionRequestConnectorState();
    return () -> state;
  }

  /**
   * @return a new connector that uses a thread local state.
   */
  @Nonnull
  static TestPermissionRequestConnector withThreadLocalState()
  {
    // withInitial builds a fresh state on a thread's first get; since state() calls get each time,
    // each thread keeps its own state.
    final ThreadLocal<TestPermissionRequestConnectorState> stateHolder =
        ThreadLocal.withInitial(TestPermissionRequestConnectorState::new);
    return stateHolder::get;
  }
}
