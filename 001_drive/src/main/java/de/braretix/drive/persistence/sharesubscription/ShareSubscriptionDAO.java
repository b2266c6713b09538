package de.braretix.drive.persistence.sharesubscription;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Records which persons are subscribed to which shares, one row per share and person.
 */
@ParametersAreNonnullByDefault
public interface ShareSubscriptionDAO
{

    /**
     * Returns the share IDs the user has subscribed to.
     *
     * @param personId the user to get the subscriptions for.
     * @return share IDs the user has subscribed to.
     */
    @Nonnull
    ImmutableSet<ItemId> subscriptions(
            PersonId personId);

    /**
     * Returns the share id if the person is subscribed to that share, otherwise null.
     */
    @CheckForNull
    ItemId subscription(
            PersonId personId,
            ItemId shareId);

    /**
     * Subscribes the person newly to the specified share.
     *
     * @param shareId the share to subscribe the person to.
     * @param personId the person to subscribe.
     */
    void subscribe(
            ItemId shareId,
            PersonId personId);

    /**
     * Unsubscribes the specified persons from the given share.
     *
     * @param shareId the share to unsubscribe from.
     * @param personIds who to unsubscribe.
     */
    void unsubscribe(
            ItemId shareId,
            Set<PersonId> personIds);
    
    /**
     * Removes the person's subscriptions to each of the given shares. Shares without such a
     * subscription are left as they are.
     */
    void unsubscribePersonFromShares(Set<ItemId> shareIds, PersonId personId);


    /**
     * Unsubscribes all persons from the given share.
     *
     * @param shareId the share to unsubscribe everyone from.
     */
    void unsubscribeAll(
            ItemId shareId);

    /**
     * Unsubscribes the given person from all their subscribed shares.
     *
     * @param personId the user to unsubscribe.
     */
    void unsubscribeAll(
            PersonId personId);

}
