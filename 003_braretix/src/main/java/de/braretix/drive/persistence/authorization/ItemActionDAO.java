package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableTable;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;

import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Data access object for item actions.
 */
@ParametersAreNonnullByDefault
public interface ItemActionDAO {
	/**
	 * Inserts all item actions specified in the given table into the database.
	 *
	 * @param actions
	 *            the table with item id as rows, action as column and condition as value
	 */
	void insertItemActions(Table<ItemId, ? extends Action, String> actions);

	/**
	 * Deletes all item actions of the given items.
	 *
	 * @param items
	 *            the items to remove all actions from
	 */
	void deleteItemActions(Set<ItemId> items);

	/**
	 * Returns the conditions for pairs of item id and action, if existing.
	 *
	 * @param actions
	 *            the actions to check for
	 * @return the conditions for the actions
	 */
	@Nonnull
	ImmutableTable<ItemId, Action, String> getItemActions(SetMultimap<ItemId, ? extends Action> actions);

	/**
	 * Returns all actions for shares.
	 *
	 * @param consumer
	 *            the consumer to read the actions into
	 * @return the number of consumed actions
	 */
	int forAllShareActions(Consumer<ItemAction> consumer);
}
