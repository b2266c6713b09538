/*
 * Immutable value for one authorization question: which person wants to perform which action on an
 * optional resource id. Person, id and action are passed to the superclass constructor, and the
 * class defines no equals of its own. The static factory turns a multimap of ids to actions into a
 * set of keys for bulk lookups.
 */
package de.braretix.drive.business.authorization;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class AuthorizationKey<I extends AbstractId<?>>
  extends
    AbstractImmutableEqualsObject
{
  /**
   * This is Guava's Optional, not java.util.Optional, which is what provides fromNullable, absent
   * and orNull here.
   */
  private final Optional<? extends I> _id;

  private final StaticAction _action;

  private final PersonId _personId;

  public AuthorizationKey(PersonId personId, Optional<? extends I> id, StaticAction action)
  {
    super(new Object[] { personId, id, action });
    _personId = personId;
    _id = id;
    _action = action;
  }

  public AuthorizationKey(PersonId personId, @Nullable I id, StaticAction action)
  {
    this(personId, Optional.fromNullable(id), action);
  }

  public AuthorizationKey(PersonId personId, StaticAction action)
  {
    // Builds a key with an absent id, for which getNullableId returns null and getId returns an
    // absent Optional.
    this(personId, Optional.absent(), action);
  }

  @Nonnull
  public Optional<? extends I> getId()
  {
    return _id;
  }

  @CheckForNull
  public I getNullableId()
  {
    return _id.orNull();
  }

  @Nonnull
  public StaticAction getAction()
  {
    return _action;
  }

  @Nonnull
  public PersonId getPersonId() {
    return _personId;
  }

  @Nonnull
  public static <I extends AbstractId<?>> ImmutableSet<AuthorizationKey<I>> forSetMultimap(SetMultimap<I, StaticAction> actions, PersonId personId) {
    // Creates one key per multimap entry, so id1 mapped to actions A and B yields two keys sharing
    // the same person.
    return FluentIterable.from(actions.entries()).transform((Map.Entry<I, StaticAction> entry) -> new AuthorizationKey<I>(personId, entry.getKey(), entry.getValue())).toSet();
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
      .add("id", _id)
      .add("personId", _personId)
      .add("action", _action)
      .toString();
  }

}
