/*
 * Holds one row of item_actions; ItemActionsMapper.forAllShareActions builds it through this
 * constructor from the item_id, action and condition columns, in that order.
 */
package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An item action how it is stored in the database.
 */
@ParametersAreNonnullByDefault
public class ItemAction {
	private final ItemId _itemId;

	private final Action _action;

	private final String _condition;

	public ItemAction(final ItemId itemId, final Action action, final String condition) {
		_itemId = itemId;
		_action = action;
		_condition = condition;
	}

	@Nonnull
	public ItemId getItemId() {
		return _itemId;
	}

	@Nonnull
	public Action getAction() {
		return _action;
	}

	@Nonnull
	public String getCondition() {
		return _condition;
	}
}
