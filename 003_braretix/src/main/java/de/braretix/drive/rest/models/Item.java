/*
 * Immutable REST model pairing an item id with an optional name and the set of actions allowed on
 * it. Two shorter constructors fill in defaults and delegate to the full one, so every field is
 * set in one place.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

public class Item {

	private final ItemId _itemId;
	private final @Nullable String _name;
	private final ImmutableSet<StaticAction> _allowedActions;

	/**
	 * Delegates with a null name and an empty action set, so getAllowedActions never returns null
	 * for items built this way.
	 */
	public Item(final ItemId itemId) {
		this(itemId, null, ImmutableSet.of());
	}
	
	/**
	 * The name parameter is not annotated nullable here, but the field still allows null through
	 * the three-argument constructor.
	 */
	public Item(final ItemId itemId, final String name) {
		this(itemId, name, ImmutableSet.of());
	}

	/**
	 * The other constructors chain to this one; the arguments are stored as given.
	 */
	public Item(final ItemId itemId, final @Nullable String name, final ImmutableSet<StaticAction> allowedActions) {
		this._itemId = itemId;
		this._name = name;
		this._allowedActions = allowedActions;
	}
	
	public ItemId getItemId() {
		return this._itemId;
	}
	
	public @Nullable String getName() {
		return this._name;
	}

	@Schema(description = "A set of all the actions the current user is allowed to conduct on the item")
    public ImmutableSet<StaticAction> getAllowedActions() {
        return this._allowedActions;
    }
}
