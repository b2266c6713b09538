/*
 * Contract for purging a set of items and reporting which ones were purged.
 */
package de.braretix.drive.business.item;

import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;

public interface ItemPurgeService
{

    Set<ItemId> purge(final Set<ItemId> items);

}
