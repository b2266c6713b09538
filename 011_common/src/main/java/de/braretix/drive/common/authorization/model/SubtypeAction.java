/*
 * Action limited to one item type, made of that type and a StaticAction. Both values are also
 * handed to the superclass constructor.
 */
package de.braretix.drive.common.authorization.model;

import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SubtypeAction extends AbstractImmutableEqualsObject implements Action {

	private final ItemType _itemType;

	private final StaticAction _action;

	public SubtypeAction(final ItemType itemType, final StaticAction action) {
		super(itemType, action);
		_itemType = itemType;
		_action = action;
	}

	@Nonnull
	public ItemType getItemType() {
		return _itemType;
	}

	@Nonnull
	public StaticAction getAction() {
		return _action;
	}

	@Override
	public String toString() {
		// Renders as the type key, a slash and the action name; for example, key doc with
		// DOCUMENT_READ gives doc/DOCUMENT_READ.
		return _itemType.getKey() + '/' + _action.name();
	}
}
