/*
 * Defines one person's authorization checks. Id-based checks become AuthorizationKey values for
 * getPersonId, are resolved in one batch by the abstract allowed(Set), and their results are
 * folded with AuthorizationResult.combine. check methods throw on failure, may methods return a
 * boolean or the permitted subset, and role checks form a separate abstract group.
 */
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
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import java.util.Collection;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface AuthorizationContext extends SearchAuthorizationContext {
  default void check(final AbstractId<?> id, final StaticAction action)
      throws PermissionDeniedException, UnknownResourceBusinessException {
    // OK throws nothing, RESOURCE_NOT_FOUND throws UnknownResourceBusinessException and
    // NOT_ALLOWED throws PermissionDeniedException.
    allowed(id, action).throwExcpetion();
  }

  default <I extends AbstractId<?>> void check(final Collection<I> ids, final StaticAction action)
      throws PermissionDeniedException, UnknownResourceBusinessException {
    // Every id gets the same action; duplicate ids collapse because the result is a set multimap.
    check(ids.stream().collect(ImmutableSetMultimap.toImmutableSetMultimap(id -> id, id -> action)));
  }

  default <I extends AbstractId<?>> void check(
      final SetMultimap<I, StaticAction> actions)
      throws PermissionDeniedException, UnknownResourceBusinessException {
    // This return is required because combine of an empty collection yields NOT_ALLOWED. Without
    // it, checking nothing would throw PermissionDeniedException.
    if (actions.isEmpty()) {
      return;
    }

    ImmutableCollection<AuthorizationResult> allowed =
        allowed(AuthorizationKey.forSetMultimap(actions, getPersonId())).values();
    // combine takes the smallest result in declaration order. For results OK, NOT_ALLOWED and
    // RESOURCE_NOT_FOUND it throws the not-found exception; only all OK passes.
    AuthorizationResult.combine(allowed).throwExcpetion();
  }

  @CheckReturnValue
  default boolean may(final AbstractId<?> id, final StaticAction action) {
    return allowed(id, action).isOk();
  }

  @CheckReturnValue
  default AuthorizationResult allowed(final AbstractId<?> id, final StaticAction action) {

    final AuthorizationKey<?> authorizationKey = new AuthorizationKey<>(getPersonId(), id, action);
    // If the resolver's map has no entry for this key, the absent Optional becomes an empty set,
    // which combine turns into NOT_ALLOWED.
    Optional<AuthorizationResult> authorizationResult =
        Optional.fromNullable(allowed(ImmutableSet.of(authorizationKey)).get(authorizationKey));

    return AuthorizationResult.combine(authorizationResult.asSet());
  }

  @CheckReturnValue
  default <I extends AbstractId<?>> ImmutableSetMultimap<I, StaticAction> may(
      final SetMultimap<I, StaticAction> actions) {
    // Returns only the id/action pairs whose key resolved to OK, grouped by id again.
    return may(AuthorizationKey.forSetMultimap(actions, getPersonId()))
        .stream()
        .collect(ImmutableSetMultimap.toImmutableSetMultimap(AuthorizationKey::getNullableId,
            AuthorizationKey::getAction));
  }

  @CheckReturnValue
  default <I extends AbstractId<?>> Set<AuthorizationKey<I>> may(
      final Set<AuthorizationKey<I>> actions) {
    return Maps.filterValues(allowed(actions), AuthorizationResult::isOk).keySet();
  }

  /**
   * Every default id-based method ends here. In the single-key path, a key missing from the
   * returned map counts as NOT_ALLOWED.
   */
  @CheckReturnValue
  <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> allowed(
      Set<AuthorizationKey<I>> authorizationKeys);

  PersonId getPersonId();

  @Nullable
  TenantId getTenantId();

  TenantId getNonnullTenantId();

  default <T extends AbstractId<?>> AuthorizationKey<T> key(final @Nullable T id,
      final StaticAction action) {
    return new AuthorizationKey<>(getPersonId(), id, action);
  }

  void check(Set<Role> roles);

  default void check(final Role roleToCheck) {
    check(ImmutableSet.of(roleToCheck));
  }

  boolean may(Role role);

  void checkRead(Role role, Set<Role> roles);

  default boolean isTenantManager() {
    // The manager role is built from the tenant's permission role string, so this needs a tenant
    // id.
    return may(Role.manage(getNonnullTenantId().asPermissionRole().asString()));
  }

  default void checkTenantManager() {
    check(Role.manage(getNonnullTenantId().asPermissionRole().asString()));
  }

  default void checkPlatformWriter() {
    // XXX: Hardcoded value.
    check(Role.itemRole("WRITE", "PLATFORM,0"));
  }

  default void checkDriveRead() {
    // Requires the read role on the DRIVE core app id derived from the current tenant id.
    check(Role.read(CoreApp.DRIVE.toAppId(getNonnullTenantId().getId())));
  }
}
