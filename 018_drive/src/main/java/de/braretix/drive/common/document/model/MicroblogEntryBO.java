/*
 * Listing entry that refers to a microblog thread by its root item id and passes itself to a
 * listing visitor.
 */
package de.braretix.drive.common.document.model;

import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class MicroblogEntryBO implements DocumentListEntryBO {

  private final ItemId _rootItemId;

  public MicroblogEntryBO(ItemId rootItemId) {
    _rootItemId = rootItemId;
  }

  @Nonnull
  public ItemId getRootItemId() {
    return _rootItemId;
  }

  @Override
  public <R> R accept(Visitor<R> visitor) {
    // Passes itself, so the visit overload applicable to this type decides the result.
    return visitor.visit(this);
  }
}
