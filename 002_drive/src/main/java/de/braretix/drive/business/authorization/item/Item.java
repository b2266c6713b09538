/*
 * Authorization item for a bare item id, carrying a deleted flag supplied by the caller and
 * reported through isDeleted.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

public class Item extends AuthorizationItem<ItemId> {

    private final boolean _deleted;

    public Item(final ItemId id, final boolean deleted) {
        super(id);
        _deleted = deleted;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public <R> R accept(final Visitor<R> visitor) {
        // Dispatches on the item type: chat items go to visitChat, and every other type falls
        // through to the generic visit and reaches visitItem.
        return getId().getType().accept(new ItemType.Visitor<R>() {
            @Override
            public R visitChat() {
                return visitor.visitChat(Item.this);
            }

            @Override
            public R visit(final ItemType type) {
                return visitor.visitItem(Item.this);
            }

        });
    }

}
