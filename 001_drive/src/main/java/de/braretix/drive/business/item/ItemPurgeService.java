package de.braretix.drive.business.item;

import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Service responsible for deleting items from database. */
@ParametersAreNonnullByDefault
public interface ItemPurgeService {
    /**
     * Purges the item. This includes (but is not limited to)<br>
     * 1. Deleting itself and its uploaded files (item, one per version), <br>
     * 2. Deleting their preview files, <br>
     * 3. Deleting versions on item, <br>
     * For this, the service tries to acquire a lock on the item. If item is
     * locked by another transaction, the item is skipped completely (no part of
     * it is purged).
     *
     * @param items Items to purge
     * @return Items that are actually purged
     */
    @Nonnull
    Set<ItemId> purge(Set<ItemId> items);
}
