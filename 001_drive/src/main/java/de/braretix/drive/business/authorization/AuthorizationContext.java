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

/**
 * The authorization context represents the person doing the request and is used to check their
 * requests for authorization.
 */
@ParametersAreNonnullByDefault
public interface AuthorizationContext
{
  /**
   * Throw {@link PermissionDeniedException}, if the action is not allowed.
   *
   * @param id
   *          the id of the resource
   * @param action
   *          the action
   * @throws PermissionDeniedException
   *           thrown if the check failed
   * @throws UnknownResourceBusinessException
   *           if the resource could not be found
   */
  default void check(final AbstractId<?> id, final StaticAction action)
      throws PermissionDeniedException,
             UnknownResourceBusinessException
  {
    // The combined result decides what is thrown. RESOURCE_NOT_FOUND throws
    // UnknownResourceBusinessException, NOT_ALLOWED throws PermissionDeniedException, and OK
    // returns normally.
    allowed(id, action).throwExcpetion();
  }

  /**
   * Throw {@link PermissionDeniedException}, if any of the actions is not allowed.
   *
   * @param actions
   *          the action
   * @param <I>
   *          the class of the id that is checked
   * @throws PermissionDeniedException
   *           thrown if the check failed
   * @throws UnknownResourceBusinessException
   *           if the resource could not be found
   */
  default <I extends AbstractId<?>> void check(final SetMultimap<I, StaticAction> actions)
      throws PermissionDeniedException,
             UnknownResourceBusinessException
  {
    // This early return is needed because combine on an empty collection yields NOT_ALLOWED.
    // Without it, checking no actions at all would throw PermissionDeniedException.
    if (actions.isEmpty())
    {
      return;
    }
    // Only the results the implementation returns are combined, and the most restrictive one
    // decides. For example, {OK, OK, NOT_ALLOWED} throws PermissionDeniedException.
    final ImmutableCollection<AuthorizationResult> allowed =
        allowed(AuthorizationKey.forSetMultimap(actions, getPersonId())).values();
    AuthorizationResult.combine(allowed).throwExcpetion();
  }

  /**
   * Check if the person in the authorization context may perform the given action on the resource.
   *
   * @param id
   *          the id of the resource
   * @param action
   *          the action to perform
   * @return true if they may, false otherwise
   */
  @CheckReturnValue
  default boolean may(final AbstractId<?> id, final StaticAction action)
  {
    return allowed(id, action).isOk();
  }

  /**
   * Check if the person in the authorization context may perform the given action on the resource.
   *
   * @param id
   *          the id of the resource
   * @param action
   *          the action to perform
   * @return the result of the check, with which the person requested is allowed or forbidden from
   *         performing the action
   */
  @CheckReturnValue
  @Nonnull
  default AuthorizationResult allowed(final AbstractId<?> id, final StaticAction action)
  {
    final AuthorizationKey<?> authorizationKey = new AuthorizationKey<>(getPersonId(), id, action);
    // If the implementation's map has no entry for this key, the absent Optional becomes an empty
    // set and combine turns it into NOT_ALLOWED. An unanswered key therefore denies.
    final Optional<AuthorizationResult> authorizationResult = Optional
        .fromNullable(allowed(ImmutableSet.of(authorizationKey)).get(authorizationKey));
    return AuthorizationResult.combine(authorizationResult.asSet());
  }

  /**
   * Check for a multiple resources, if the user may perform the given actions on the resources.
   * <p>
   * Note that this method is easiest to call if you have a {@link SetMultimap}. If you have a set
   * of {@link AuthorizationKey}s, call {@link #may(Set)}
   *
   * @param actions
   *          the id to action multimap
   * @param <I>
   *          the class of the id that is checked
   * @return a multi map containing the allowed action-id pairs
   */
  @CheckReturnValue
  @Nonnull
  default <I extends AbstractId<?>> ImmutableSetMultimap<I, StaticAction>
  may(final SetMultimap<I, StaticAction> actions)
  {
    // Only pairs whose result is OK come back. Ids are read back from the keys, so the output
    // multimap has the same id type as the input.
    return may(AuthorizationKey.forSetMultimap(actions, getPersonId())).stream()
        .collect(ImmutableSetMultimap.toImmutableSetMultimap(AuthorizationKey::getNullableId,
            AuthorizationKey::getAction));
  }

  /**
   * Check for a multiple resources, if the user may perform the given actions on the resources.
   * <p>
   * Note that this method is easiest to call if you have a {@link Set} of {@link AuthorizationKey
   * AuthorizationKeys}. If you have a set multimap, call {@link #may(SetMultimap)}
   *
   * @param actions
   *          the authorization keys
   * @param <I>
   *          the class of the id that is checked
   * @return a set containing the allowed {@link AuthorizationKey}s
   */
  @CheckReturnValue
  @Nonnull
  default <I extends AbstractId<?>> Set<AuthorizationKey<I>>
  may(final Set<AuthorizationKey<I>> actions)
  {
    // Returns the key set of a filtered view over the result map. Keys the implementation left out
    // of the map are absent here, just like denied ones.
    return Maps.filterValues(allowed(actions), AuthorizationResult::isOk).keySet();
  }

  /**
   * Check for a multiple resources, if the user may perform the given actions on the resources.
   *
   * @param authorizationKeys
   *          the authorization keys
   * @param <I>
   *          the class of the id that is checked
   * @return the result of the check, with which the person requested is allowed or forbidden from
   *         performing the action
   */
  @CheckReturnValue
  @Nonnull
  <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult>
  allowed(Set<AuthorizationKey<I>> authorizationKeys);

  /**
   * @return the personId
   */
  @Nonnull
  PersonId getPersonId();

  /**
   * @return the tenantId, if it is present in the request
   */
  @CheckForNull
  TenantId getTenantId();

  /**
   * @return the tenantId
   */
  @Nonnull
  TenantId getNonnullTenantId();

  /**
   * Create a new {@link AuthorizationKey} with the current personId.
   *
   * @param id
   *          the id
   * @param action
   *          the action
   * @param <T>
   *          the class of the id
   * @return the authorization key
   */
  @Nonnull
  default <T extends AbstractId<?>> AuthorizationKey<T> key(@Nullable final T id,
      final StaticAction action)
  {
    // A null id gives a key with an absent id, for actions that are not bound to a resource.
    return new AuthorizationKey<>(getPersonId(), id, action);
  }

  /**
   * Checks whether or not user tied to AuthorizationContext has the roles required
   * and if not throws an exception.
   *
   * @param roles
   *          the roles that the user is allowed to have
   */
  void check(final Set<Role> roles);

  /**
   * Checks whether or not user tied to AuthorizationContext has the role required
   * and if not throws an exception.
   *
   * @param roleToCheck
   *          the role that the user has to have
   */
  default void check(final Role roleToCheck) {
    check(ImmutableSet.of(roleToCheck));
  }

  /**
   * Check whether the current user is allowed to perform actions requiring a specific role.
   *
   * @param role
   *          the role
   * @return true if they have the role, false otherwise
   */
  boolean may(Role role);
}
