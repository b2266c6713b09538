/*
 * Authorization checks for one person, in which every convenience form leads into the single
 * abstract bulk method that maps a set of AuthorizationKeys to results. Single checks and multimap
 * checks are turned into key sets carrying this context's person. The results are then either
 * filtered down to the OK ones (may) or combined to the most severe one and thrown (check). Role
 * checks are a separate pair of abstract methods, and the single-role check wraps its role in a
 * one-element set.
 */
package de.braretix.drive.business.authorization;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AuthorizationContext {

  default void check(AbstractId<?> id, StaticAction action)
      throws PermissionDeniedException, UnknownResourceBusinessException {
    allowed(id, action).throwExcpetion();
  }

  default <I extends AbstractId<?>> void check(SetMultimap<I, StaticAction> actions)
      throws PermissionDeniedException, UnknownResourceBusinessException {
    // An empty multimap returns here without calling the bulk method, because combine on an empty
    // collection yields NOT_ALLOWED and would throw PermissionDeniedException.
    if (actions.isEmpty()) {
      return;
    }
    final ImmutableCollection<AuthorizationResult> allowed = allowed(
        AuthorizationKey.forSetMultimap(actions, getPersonId())).values();
    AuthorizationResult.combine(allowed).throwExcpetion();
  }

  @CheckReturnValue
  default boolean may(AbstractId<?> id, StaticAction action) {
    return allowed(id, action).isOk();
  }

  @CheckReturnValue
  @Nonnull
  default AuthorizationResult allowed(AbstractId<?> id, StaticAction action) {
    final AuthorizationKey<?> authorizationKey = new AuthorizationKey<>(getPersonId(), id, action);
    // If the bulk result has no entry for the key, the Optional is absent and combine gets an
    // empty set, so the answer is NOT_ALLOWED rather than OK.
    final Optional<AuthorizationResult> authorizationResult = Optional
        .fromNullable(allowed(ImmutableSet.of(authorizationKey)).get(authorizationKey));
    return AuthorizationResult.combine(authorizationResult.asSet());
  }

  @CheckReturnValue
  @Nonnull
  default <I extends AbstractId<?>> ImmutableSetMultimap<I, StaticAction> may(
      SetMultimap<I, StaticAction> actions) {
    // Rebuilds a multimap from only the permitted keys. For example, id1 mapped to actions A and
    // B, where only A is OK, yields id1 mapped to A alone.
    return may(AuthorizationKey.forSetMultimap(actions, getPersonId())).stream()
        .collect(
            ImmutableSetMultimap.toImmutableSetMultimap(AuthorizationKey::getNullableId, AuthorizationKey::getAction));
  }

  @CheckReturnValue
  @Nonnull
  default <I extends AbstractId<?>> Set<AuthorizationKey<I>> may(
      Set<AuthorizationKey<I>> actions) {
    // Maps.filterValues and keySet return views over the map from allowed, so the result is not a
    // separate copy.
    return Maps.filterValues(allowed(actions), AuthorizationResult::isOk).keySet();
  }

  @CheckReturnValue
  @Nonnull
  <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> allowed(
      Set<AuthorizationKey<I>> authorizationKeys);

  @Nonnull
  PersonId getPersonId();

  @CheckForNull
  TenantId getTenantId();

  @Nonnull
  TenantId getNonnullTenantId();

  @Nonnull
  default <T extends AbstractId<?>> AuthorizationKey<T> key(@Nullable T id, StaticAction action) {
    return new AuthorizationKey<>(getPersonId(), id, action);
  }

  void check(Set<Role> roles);

  default void check(Role roleToCheck) {
    check(ImmutableSet.of(roleToCheck));
  }

  boolean may(Role role);
}
