package de.braretix.drive.business.item;

import com.google.common.base.Optional;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Write access to items. Ids missing from the given maps or sets are left alone, and nothing here
 * restores an item once it has been purged.
 */
@ParametersAreNonnullByDefault
public interface ItemWriteService {
	/**
	 * The value is Guava's Optional, not java.util.Optional, so callers must build it with Guava's
	 * factories.
	 */
	void setParents(Map<ItemId, Optional<ItemId>> parents);

	void setNames(Map<ItemId, String> names);

	/**
	 * Update tenantId of an item, only if it has no tenantId yet.
	 *
	 * @param itemId   The item id to update.
	 * @param tenantId The target tenant id for the item.
	 */
	void setTenantIdIfNotExists(ItemId itemId, TenantId tenantId);

	/**
	 * Marks the items as deleted; purge removes them later.
	 */
	void markAsDeleted(final Set<ItemId> itemIds);

	/**
	 * Persists the specified item
	 *
	 * @param items created items
	 */
	void storeItem(Map<ItemId, ItemCreateModel> items);

	/**
	 * Purges the item. This includes (but is not limited to)<br>
	 * 1. Deleting itself and its uploaded files (item, one per version), <br>
	 * 2. Deleting their preview files, <br>
	 * 3. Deleting versions on item, <br>
	 * For this, the service tries to acquire a lock on the item. If item is
	 * locked by another transaction, the item is skipped completely (no part of
	 * it is purged).
	 *
	 * @param items Items ids to purge, that are also deleted.
	 * @return Actually purged item ids
	 */
	@Nonnull
	Set<ItemId> purge(Set<ItemId> items);
}
