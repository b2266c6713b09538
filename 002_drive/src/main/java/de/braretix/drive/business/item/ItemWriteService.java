/*
 * Mutations on stored items: reparenting, renaming, tenant assignment, soft deletion, reactivation
 * and inserts.
 */
package de.braretix.drive.business.item;

import com.google.common.base.Optional;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.util.Map;
import java.util.Set;

public interface ItemWriteService
{
    /**
     * Each entry maps an item to its new parent; the value is Guava's Optional, which cannot hold
     * null, so a missing parent is written as absent.
     */
    void setParents(Map<ItemId, Optional<ItemId>> parents);

    void setNames(final Map<ItemId, String> names);

    void setTenantIdIfNotExists(final ItemId shareId,
                                final TenantId tenantId);

    void markShareAsDeleted(final Set<ItemId> shareids);


    void markAsDeleted(final Set<ItemId> deletedItemsForTypes);

    void markAsActiveIfDeleted(final Set<ItemId> itemIds);

    void storeItem(final Map<ItemId, ItemCreateModel> items);

    void createIfNotExists(final ItemCreateModel build);
}
