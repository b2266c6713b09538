package de.braretix.drive.business.item;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Read access to stored items. getItems returns only the ids it finds in the database, so the
 * returned map can be smaller than the requested set, and callers must not assume every requested
 * id is present. The forAll methods report how many entries they handed to the callback.
 */
@ParametersAreNonnullByDefault
public interface ItemReadService {
	/**
	 * Retrieves all items which are located in the DB. The only attribute that is used for retrieval is the item id.
	 *
	 * @param itemIds
	 *            id of the items to retrieve
	 * @return all items which are located in the DB on the provided item ids.
	 */
	@Nonnull
	ImmutableMap<ItemId, ItemBO> getItems(Set<ItemId> itemIds);

	/**
	 * Call the consumer with all stored items and their documents.
	 *
	 * @param chunkSize
	 * 		How many items to consume at once
	 * @param consumer
	 *            Callback that is applied with a chunk of item ids
	 * @return Number of items that where considered by the consumer.
	 */
	int forAllItemsWithDocuments(int chunkSize, Consumer<List<ItemId>> consumer);

	/**
	 * Iterates over all shares and applies the given consumer
	 *
	 * @param shareConsumer Consumer applied to each share
	 * @return Number of shares processed
	 */
	int forAllShares(Consumer<ItemBO> shareConsumer);

	/**
	 * Returns the item ids of all items, that were deleted for more than given parameter.
	 * 
	 * @param deletedForMoreThan duration the items were deleted for
	 * @return set of items ids
	 */
	@Nonnull
	Set<ItemId> getDeletedItems(Duration deletedForMoreThan);

	/**
	 * Get all item ids that are shared with link-like share.
	 *
	 * @param tenantId Tenant
	 * @return All item ids that are reachable over link.
	 */
	Set<ItemId> getAllShareIds(TenantId tenantId);
}
