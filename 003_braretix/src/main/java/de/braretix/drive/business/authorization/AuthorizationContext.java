package de.braretix.drive.business.authorization;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.errorprone.annotations.CheckReturnValue;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.search.SearchAuthorizationContext;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;

import java.util.Collection;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Context for authorization checks.
 */
public interface AuthorizationContext extends SearchAuthorizationContext {

    /**
     * Throws an exception if the currently logged in user is not allowed to perform the given action on the
     * given resource.
     */
    default void check(final AbstractId<?> id, final StaticAction action) throws PermissionDeniedException, UnknownResourceBusinessException {

        allowed(id, action).throwExcpetion();
    }

    /**
     * Throws an exception if the currently logged in user is not allowed to perform the given action on any of
     * the given resources.
     */
    default <I extends AbstractId<?>> void check(final Collection<I> ids, final StaticAction action)
            throws PermissionDeniedException, UnknownResourceBusinessException {

        // An empty collection passes without any authorization lookup.
        if (ids.isEmpty()) {
            return;
        }

        // Duplicate ids collapse into one entry, so each resource is checked once.
        ImmutableSetMultimap<I, StaticAction> readChecks = ids.stream()
                .collect(ImmutableSetMultimap.toImmutableSetMultimap(id -> id, id -> action));

        check(readChecks);
    }

    /**
     * Throws an exception if the currently logged in user is not allowed to perform the given actions on the
     * given resources.
     */
    default <I extends AbstractId<?>> void check(final SetMultimap<I, StaticAction> actions)
            throws PermissionDeniedException, UnknownResourceBusinessException {

        if (actions.isEmpty()) {
            return;
        }

        // Keys are built for the current person. Results for every key are computed in one batch
        // call before anything is thrown.
        final ImmutableCollection<AuthorizationResult> allowed = allowed(AuthorizationKey.forSetMultimap(actions, getPersonId())).values();
        AuthorizationResult.combine(allowed).throwExcpetion();
    }

    @CheckReturnValue
    default boolean may(final AbstractId<?> id, final StaticAction action) {

        return allowed(id, action).isOk();
    }

    @CheckReturnValue
    default AuthorizationResult allowed(final AbstractId<?> id, final StaticAction action) {

        AuthorizationKey<?> key = new AuthorizationKey<>(getPersonId(), id, action);
        // A key missing from the returned map gives an absent Optional, so combine receives an
        // empty set.
        final Optional<AuthorizationResult> authorizationResult = Optional.fromNullable(allowed(ImmutableSet.of(key)).get(key));
        return AuthorizationResult.combine(authorizationResult.asSet());
    }

    /**
     * This method determines which of the given actions the currently logged in user is allowed to perform on the
     * given resources.
     */
    @CheckReturnValue
    public default <I extends AbstractId<?>> ImmutableSetMultimap<I, StaticAction> may(
            final SetMultimap<I, StaticAction> actions) {

        // Only keys whose result is OK remain. A key with a null id would make the collector throw
        // NullPointerException.
        return may(AuthorizationKey.forSetMultimap(actions, getPersonId())).stream()
                .collect(ImmutableSetMultimap.toImmutableSetMultimap(AuthorizationKey::getNullableId, AuthorizationKey::getAction));
    }

    @CheckReturnValue
    public default <I extends AbstractId<?>> Set<AuthorizationKey<I>> may(
            final Set<AuthorizationKey<I>> actions) {

        // The result is a filtered view, not a copy; isOk is evaluated again on each access.
        return Maps.filterValues(allowed(actions), AuthorizationResult::isOk).keySet();
    }

    /**
     * This method determines which of the given actions the currently logged in user is allowed to perform.
     *
     * @param authorizationKeys
     *            the keys to check
     * @return a map containing the result of the authorization check for the keys.
     */
    @CheckReturnValue
    <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> allowed(
            Set<AuthorizationKey<I>> authorizationKeys);

    /**
     * Returns the person ID for the user who is currently logged in.
     */
    PersonId getPersonId();

    @Nullable TenantId getTenantId();

    TenantId getNonnullTenantId();

    /**
     * The id may be null, which builds a key without a resource.
     */
    default <T extends AbstractId<?>> AuthorizationKey<T> key(@Nullable final T id, final StaticAction action) {

        return new AuthorizationKey<>(getPersonId(), id, action);
    }

    void check(Set<Role> roles);

    default void check(final Role roleToCheck) {

        check(ImmutableSet.of(roleToCheck));
    }

    boolean may(Role role);

    void checkRead(Role target, Set<Role> resources);

    default boolean isTenantManager() {

        // Being tenant manager means holding the manage role on the current tenant's permission
        // role.
        return may(Role.manage(getNonnullTenantId().asPermissionRole().asString()));
    }

    default void checkTenantManager() {

        check(Role.manage(getNonnullTenantId().asPermissionRole().asString()));
    }

    default void checkPlatformWriter() {

        // XXX: Hardcoded value.
        check(Role.write("PLATFORM,0"));
    }
}
