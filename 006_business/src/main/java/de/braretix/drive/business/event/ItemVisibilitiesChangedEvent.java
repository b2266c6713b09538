/*
 * Describes a change in visibility for a set of items as an immutable value. Both constructors end
 * by handing the ID set to the superclass and keeping it for getItems and toString.
 */
package de.braretix.drive.business.event;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This event is published once the visibilities of one or more items change.
 */
@ParametersAreNonnullByDefault
public class ItemVisibilitiesChangedEvent extends AbstractImmutableEqualsObject {

	private final ImmutableSet<ItemId> _items;

	public ItemVisibilitiesChangedEvent(final Iterable<ItemId> itemIds) {
		// Copying into an ImmutableSet drops duplicate IDs and detaches the event from later
		// changes to the caller's iterable.
		this(ImmutableSet.copyOf(itemIds));
	}

	public ItemVisibilitiesChangedEvent(final ImmutableSet<ItemId> items) {
		super(items);
		_items = items;
	}

	@Nonnull
	public ImmutableSet<ItemId> getItems() {
		return _items;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("items", _items).toString();
	}
}
