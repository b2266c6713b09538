/*
 * Value object for one permission question: may this person perform this action on this id? The id
 * may be absent for actions not tied to a resource. Keys serve as set entries and map keys in
 * batch authorization, and all three values are also passed to the base class constructor.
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
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import org.jspecify.annotations.Nullable;

public final class AuthorizationKey<I extends AbstractId<?>>
    extends AbstractImmutableEqualsObject {
  /**
   * Guava Optional; absent means the key concerns no specific resource.
   */
  private final Optional<? extends I> _id;
  private final StaticAction _action;
  private final PersonId _personId;

  public AuthorizationKey(final PersonId personId,
      final Optional<? extends I> id, final StaticAction action) {
    super(personId, id, action);
    _personId = personId;
    _id = id;
    _action = action;
  }

  public AuthorizationKey(final PersonId personId, final @Nullable I id,
      final StaticAction action) {
    // A null id becomes Optional.absent, which matches what the two-argument constructor stores.
    this(personId, Optional.fromNullable(id), action);
  }

  public AuthorizationKey(final PersonId personId, final StaticAction action) {
    this(personId, Optional.absent(), action);
  }

  public Optional<? extends I> getId() {
    return _id;
  }

  public @Nullable I getNullableId() {
    return _id.orNull();
  }

  public StaticAction getAction() {
    return _action;
  }

  public PersonId getPersonId() {
    return _personId;
  }

  public static <I extends AbstractId<?>>
  ImmutableSet<AuthorizationKey<I>> forSetMultimap(
      final SetMultimap<I, StaticAction> actions, final PersonId personId) {
    // Produces one key per multimap entry: ids a and b, with actions x and y on a and x on b, give
    // three keys. toSet drops any duplicates.
    return FluentIterable.from(actions.entries())
        .transform(
            entry -> new AuthorizationKey<>(personId, entry.getKey(), entry.getValue())).toSet();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", _id).add("personId", _personId)
        .add("action", _action).toString();
  }
}
