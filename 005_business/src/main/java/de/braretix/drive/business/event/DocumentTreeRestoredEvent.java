/*
 * Immutable event naming the item whose document tree was restored. The item ID is passed to the
 * base constructor and kept for getItemId.
 */
package de.braretix.drive.business.event;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentTreeRestoredEvent extends AbstractImmutableEqualsObject {

    private final ItemId _itemId;

    public DocumentTreeRestoredEvent(final ItemId itemId) {
        super(itemId);
        _itemId = itemId;
    }

    @Nonnull
    public ItemId getItemId() {
        return _itemId;
    }

}
