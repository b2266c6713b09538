package de.braretix.drive.persistence.sharesubscription;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Links persons to the items they subscribe to. Subscriptions can be removed per item, per person,
 * or for a set of persons on one item, and lookups return a set, so duplicates collapse.
 */
@ParametersAreNonnullByDefault
public interface ShareSubscriptionDAO {

    /**
     * Loads all shares which are subscribed by given person.
     */
    @Nonnull
    ImmutableSet<ItemId> subscriptions(PersonId personId);

    /**
     * Id of person which subscribes an item
     *
     * @see #unsubscribe(ItemId, Set)
     */
    void subscribe(ItemId itemId, PersonId personId);

    /**
     * Unsubscribe person(s) for the item with id <code>itemId</code>
     *
     * @param personIds of all persons which should be unsubscribe for this item
     */
    void unsubscribe(ItemId itemId, Set<PersonId> personIds);
    /**
     * Unsubscribe all persons for the item with id <code>itemId</code>
     */
    void unsubscribeAll(ItemId itemId);

    /**
     * Unsubscribe all items for the person with id <code>personId</code>
     */
    void unsubscribeAll(PersonId personId);
}
