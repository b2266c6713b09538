/*
 * Read-only item queries: bulk and single lookups, callback-driven iteration over items with
 * documents or over shares, and searches for items deleted for longer than a given duration,
 * either by type or by deleted tenant.
 */
package de.braretix.drive.business.item;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public interface ItemReadService
{
    ImmutableMap<ItemId, ItemBO> getItems(final Set<ItemId> newItemIds);

    int forAllItemsWithDocuments(final int chunkSize,
                                 final Consumer<List<ItemId>> itemConsumer);

    /**
     * Shares go to the consumer one ItemBO at a time, unlike the id lists handed out by the method
     * above.
     */
    int forAllShares(final Consumer<ItemBO> shareConsumer);

    Set<ItemId> getDeletedItemsForTypes(final Duration forMoreThan,
                                        final Set<ItemType> types);

    Set<ItemId> getDeletedItemsForDeletedTenants(final Duration forMoreThan);

    Set<ItemId> getAllShareIds(final TenantId tenantId);

    Set<ItemBO> getAllSharesForTenant(final TenantId tenantId);

    /**
     * Returns null when no item matches, as the Nullable annotation states.
     */
    @Nullable ItemBO findItem(final ItemId docId);
}
