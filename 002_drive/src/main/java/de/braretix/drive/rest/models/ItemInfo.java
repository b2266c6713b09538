/*
 * Pairs an item id with the root folder that the REST layer returns for it.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.item.model.ItemId;

public class ItemInfo {

  private final ItemId _itemId;
  private final Folder _rootFolder;

  public ItemInfo(final ItemId itemId, final Folder rootFolder) {
    _itemId = itemId;
    _rootFolder = rootFolder;
  }

  public ItemId getItemId() {
    return _itemId;
  }

  public Folder getRootFolder() {
    return _rootFolder;
  }
}
