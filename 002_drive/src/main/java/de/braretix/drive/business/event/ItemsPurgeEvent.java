/*
 * Event for purging items, carrying the item ids together with a map from item id to a document
 * id, both passed to the superclass and exposed through getters.
 */
package de.braretix.drive.business.event;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.util.Set;

public class ItemsPurgeEvent extends AbstractImmutableEqualsObject {

  /**
   * Stored exactly as passed, without a copy, so getItemIds returns the caller's own set and
   * reflects any later change to it.
   */
  private final Set<ItemId> _itemIds;

  private final ImmutableMap<ItemId, DocumentId> _rootFolderIds;

  /**
   * Both values go to the superclass constructor in this order, item ids first.
   */
  public ItemsPurgeEvent(final Set<ItemId> itemIds, final ImmutableMap<ItemId, DocumentId> rootFolderIds) {
    super(itemIds, rootFolderIds);
    _itemIds = itemIds;
    _rootFolderIds = rootFolderIds;
  }

  public Set<ItemId> getItemIds() {
    return _itemIds;
  }

  public ImmutableMap<ItemId, DocumentId> getRootFolderIds() {
    return _rootFolderIds;
  }

  /**
   * Lists both fields, e.g. ItemsPurgeEvent{itemIds=[...], rootFolderIds={...}}.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("itemIds", _itemIds).add("rootFolderIds", _rootFolderIds).toString();
  }
}
