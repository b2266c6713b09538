/*
 * Contract for storing which shares a person subscribes to, as person/share pairs, with lookups, a
 * single insert and delete variants by share, by person or by both.
 */
package de.braretix.drive.persistence.sharesubscription;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface ShareSubscriptionDAO {

  ImmutableSet<ItemId> subscriptions(final PersonId personId);

  @Nullable
  ItemId subscription(final PersonId personId, final ItemId shareId);

  /**
   * Argument order is share then person, the reverse of subscription.
   */
  void subscribe(final ItemId shareId, final PersonId personId);

  void unsubscribe(final ItemId shareId, final Set<PersonId> personIds);

  void unsubscribePersonFromShares(final Set<ItemId> shareIds,
                                   final PersonId personId);

  void unsubscribeAll(final ItemId shareId);

  void unsubscribeAll(final PersonId personId);
}
