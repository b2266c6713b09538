/*
 * Event listing the items whose visibility changed, held as an immutable set and printed by
 * toString under the key items.
 */
package de.braretix.drive.business.event;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

public class ItemVisibilitiesChangedEvent extends AbstractImmutableEqualsObject {

  private final ImmutableSet<ItemId> _items;

  /**
   * Copies any Iterable into an ImmutableSet first, so duplicates collapse: items a, a, b give a
   * set of two, and a null element throws. An ImmutableSet argument picks the more specific
   * constructor below and is kept without copying.
   */
  public ItemVisibilitiesChangedEvent(final Iterable<ItemId> items) {
    this(ImmutableSet.copyOf(items));
  }

  public ItemVisibilitiesChangedEvent(final ImmutableSet<ItemId> items) {
    super(items);
    _items = items;
  }

  public ImmutableSet<ItemId> getItems() {
    return _items;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("items", _items).toString();
  }
}
