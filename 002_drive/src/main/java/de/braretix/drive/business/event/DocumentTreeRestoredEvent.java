/*
 * Event naming the single item whose document tree was restored; the id is handed to the
 * superclass constructor and returned unchanged by getItemId.
 */
package de.braretix.drive.business.event;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

public class DocumentTreeRestoredEvent extends AbstractImmutableEqualsObject {

  private final ItemId _itemId;

  public DocumentTreeRestoredEvent(final ItemId itemId) {
    super(itemId);
    _itemId = itemId;
  }

  public ItemId getItemId() {
    return _itemId;
  }
}
