package de.braretix.drive.business.authorization;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Key to identify action-id pairs.
 */
@ParametersAreNonnullByDefault
public final class AuthorizationKey<I extends AbstractId<?>> extends AbstractImmutableEqualsObject
{
  /**
   * This is Guava's Optional, not java.util's. Absent means the action is not bound to a resource.
   */
  private final Optional<? extends I> _id;
  private final StaticAction _action;
  private final PersonId _personId;

  /**
   * Create a new authorization key.
   *
   * @param personId
   *          the id of the requesting user
   * @param id
   *          the id of the resource
   * @param action
   *          the action
   */
  public AuthorizationKey(final PersonId personId, final Optional<? extends I> id,
      final StaticAction action)
  {
    // The superclass receives the same three values that are stored here. Keep the two in step
    // when adding a field.
    super(personId, id, action);
    _personId = personId;
    _id = id;
    _action = action;
  }

  /**
   * Create a new authorization key.
   *
   * @param personId
   *          the id of the requesting user
   * @param id
   *          the id of the resource
   * @param action
   *          the action
   */
  public AuthorizationKey(final PersonId personId, @Nullable final I id,
      final StaticAction action)
  {
    this(personId, Optional.fromNullable(id), action);
  }

  /**
   * Create a new authorization key for an action without id.
   *
   * @param personId
   *          the id of the requesting user
   * @param action
   *          the action
   */
  public AuthorizationKey(final PersonId personId, final StaticAction action)
  {
    this(personId, Optional.<I>absent(), action);
  }

  /**
   * @return the id
   */
  @Nonnull
  public Optional<? extends I> getId()
  {
    return _id;
  }

  /**
   * @return the id of the key, or null, if no id is present
   */
  @CheckForNull
  public I getNullableId()
  {
    return _id.orNull();
  }

  /**
   * @return the action
   */
  @Nonnull
  public StaticAction getAction()
  {
    return _action;
  }

  /**
   * @return the personId
   */
  @Nonnull
  public PersonId getPersonId()
  {
    return _personId;
  }

  /**
   * Create {@link AuthorizationKey}s for a multimap.
   *
   * @param actions
   *          the multi map
   * @param personId
   *          the requesting user
   * @param <I>
   *          the class of the id
   * @return all possible id-action pairs
   */
  @Nonnull
  public static <I extends AbstractId<?>> ImmutableSet<AuthorizationKey<I>>
  forSetMultimap(final SetMultimap<I, StaticAction> actions, final PersonId personId)
  {
    // Creates one key per multimap entry. For example, an id mapped to two actions gives two keys
    // that share that id and the personId.
    return FluentIterable.from(actions.entries())
        .transform(entry -> new AuthorizationKey<>(personId, entry.getKey(), entry.getValue()))
        .toSet();
  }

  @Override
  public String toString()
  {
    // The output includes the personId as well as the id and action.
    return MoreObjects.toStringHelper(this)
        .add("id", _id)
        .add("personId", _personId)
        .add("action", _action)
        .toString();
  }
}
