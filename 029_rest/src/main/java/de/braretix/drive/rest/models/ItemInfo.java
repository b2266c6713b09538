/*
 * Pairs an item id with the folder at the item's root. Both are declared non-null but are stored
 * without checks.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ItemInfo {
    private final ItemId _itemId;
    private final Folder _rootFolder;

    public ItemInfo(final ItemId itemId, final Folder rootFolder) {
        super();
        _itemId = itemId;
        _rootFolder = rootFolder;
    }

    @Nonnull
    public ItemId getItemId() {
        return _itemId;
    }

    @Nonnull
    public Folder getRootFolder() {
        return _rootFolder;
    }
}
