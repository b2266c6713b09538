package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Connector interface for requests for permissions to a REST endpoint.
 */
@ParametersAreNonnullByDefault
public interface PermissionRequestConnector {

    /**
     * Keeps only roles whose result is OK. NOT_FOUND and other results are dropped, and a failed
     * lookup yields an empty set.
     */
    @Nonnull
    default ImmutableSet<Role> filterRoles(
            final Iterable<Role> apiRoles,
            final Iterable<Role> userRoles) {
        return ImmutableSet.copyOf(
                Maps.filterValues(hasRoles(apiRoles, userRoles),
                        AuthorizationResult.OK::equals).keySet());
    }

    /**
     * Check if each actor (person or group) has each role. The
     * {@link SetMultimap} contains all required roles. If the role is allowed,
     * then the returned {@link ImmutableSetMultimap} contains the role and the
     * actor mapping, otherwise not.
     *
     * @param apiRolesPerPerson
     *        the required roles for a person
     * @return the existing roles for each person
     */
    @Nonnull
    default ImmutableSetMultimap<Role, Role> filterRoles(
            final SetMultimap<Role, Role> apiRolesPerPerson) {

        final ImmutableSetMultimap.Builder<Role, Role> results =
                ImmutableSetMultimap.builder();

        // One hasRoles call per person, using that person as the only user role. Persons with no
        // OK roles add no entries.
        apiRolesPerPerson.asMap().forEach((person, actions) -> results.putAll(
                person, filterRoles(actions, ImmutableSet.of(person))));

        return results.build();
    }

    /**
     * Makes one hasRoles call per user role. An empty set yields true. If a result lacks the
     * required role, requireNonNull throws NullPointerException. The JustPermission connector
     * returns no entry when its request fails.
     */
    default boolean allHaveRole(final Role requiredRole,
            final Set<Role> userRoles) {
        return userRoles.stream()
                .allMatch(userRole -> Objects
                        .requireNonNull(
                                hasRoles(ImmutableSet.of(requiredRole),
                                        ImmutableSet.of(userRole))
                                                .get(requiredRole)) == AuthorizationResult.OK);
    }

    /**
     * Returns if the user has one the given roles. The returned map has an
     * entry for each element of {@code rolesToResolve}.
     *
     * @param rolesToResolve
     *        the roles for which the corresponding {@link AuthorizationResult}
     *        should be returned
     * @param userRoles
     *        the roles of the user for which the authorization should be checked
     * @return {@link ImmutableMap} of existing roles and the authorization
     */
    @Nonnull
    ImmutableMap<Role, AuthorizationResult> hasRoles(
            Iterable<Role> rolesToResolve,
            Iterable<Role> userRoles);

    /**
     * Requests all sub-{@link Role}s of the passed {@link Role}.
     *
     * @param role
     *        the {@link Role}s for which the sub-{@link Role}s should be
     *        returned
     * @return the sub-{@link Role}s
     */
    @Nonnull
    default ImmutableSet<Role> searchRoles(final Role role) {
        // get on an ImmutableSetMultimap returns an empty set for an absent key, never null.
        return searchRoles(ImmutableSet.of(role)).get(role);
    }

    /**
     * Requests all sub-{@link Role}s for each element of {@code roles}.
     *
     * @param roles
     *        the {@link Role}s for which the sub-{@link Role}s should be
     *        returned
     * @return the sub-{@link Role}s associated with {@code roles}
     */
    @Nonnull
    ImmutableSetMultimap<Role, Role> searchRoles(Iterable<Role> roles);

    /**
     * Requests the visibility of the items in a service for each item.
     *
     * @param itemIds
     *        the item ids, for which the visibility is requested
     * @return the visibility for each item
     */
    @Nonnull
    ImmutableSetMultimap<String, Role> visibility(
            Iterable<String> itemIds);

    /**
     * Requests all {@link Role}s which have the requested visibility.
     *
     * @param itemId
     *        the item id, for which the visibility is requested
     * @return the visibility for the item
     */
    @Nonnull
    default ImmutableSet<Role> visibility(final String itemId) {
        // Returns an empty set, not null, when the item has no entry.
        return visibility(ImmutableSet.of(itemId)).get(itemId);
    }

    /**
     * Tests if the permission service behind this connector object seems to
     * work.
     *
     * @return true if the service responds to a health check request
     */
    boolean heartbeat();

}
