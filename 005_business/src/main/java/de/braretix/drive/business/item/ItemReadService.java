/*
 * Read access to items: a batch lookup that returns an immutable map keyed by ItemId, and two
 * traversals that hand results to a consumer (lists of item ids of a given chunk size for items
 * with documents, and each share as an ItemBO), each returning an int.
 */
package de.braretix.drive.business.item;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ItemReadService
{
	@Nonnull
	ImmutableMap<ItemId, ItemBO> getItems(Set<ItemId> itemIds);
	
	int forAllItemsWithDocuments(int chunkSize, Consumer<List<ItemId>> consumer);

	int forAllShares(Consumer<ItemBO> shareConsumer);
}
