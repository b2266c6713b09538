/*
 * Authorization item for an ItemId that carries only a deleted flag; the visitor method it reaches
 * is chosen from the type recorded in its id rather than fixed per class.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Some other item for authorization decisions.
 */
@ParametersAreNonnullByDefault
public class Item extends AuthorizationItem<ItemId> {

  private final boolean _deleted;

  public Item(final ItemId id, final boolean deleted) {
    super(id);
    _deleted = deleted;
  }

  /**
   * Returns true if the item is deleted.
   */
  public boolean isDeleted() {
    return _deleted;
  }

  @Override
  public <R> R accept(final Visitor<R> visitor) {
    // Dispatch goes through an ItemType visitor so that conversations can get their own visitor
    // method.
    return getId().getType().accept(new ItemType.Visitor<R>() {

      @Override
      public R visitConversation() {
        return visitor.visitConversation(Item.this);
      }

      @Override
      public R visitWorkstreamMessage() {
        // Workstream messages have to be wrapped in a DependentItem; accepting a visitor on a
        // plain Item of that type always throws.
        throw new UnsupportedOperationException(
            "create a DependentItem for workstream messages!");
      }

      @Override
      public R visit(final ItemType itemType) {
        // Any other item type falls back to the generic visitItem.
        return visitor.visitItem(Item.this);
      }
    });
  }
}
