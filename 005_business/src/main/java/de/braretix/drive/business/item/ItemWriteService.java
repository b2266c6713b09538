/*
 * Batch write operations on items, keyed by ItemId: reparenting with an optional parent, renaming,
 * marking as deleted, and storing items built from ItemCreateModel values.
 */
package de.braretix.drive.business.item;

import com.google.common.base.Optional;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ItemWriteService
{
	void setParents(Map<ItemId, Optional<ItemId>> parents);

	void setNames(Map<ItemId, String> names);

	void markAsDeleted(Set<ItemId> itemIds);

	void storeItem(Map<ItemId, ItemCreateModel> itemCreateModel);
}
