package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * DAO managing the roles that allow reading a specific item.
 */
@ParametersAreNonnullByDefault
public interface ItemReadRoleDAO {
	/**
	 * Specifies which roles may read an item.
	 *
	 * @param itemId
	 *            the item
	 * @param roles
	 *            the roles allowed to read the item
	 */
	void setReadRoles(ItemId itemId, Set<? extends Role> roles);

	/**
	 * Returns all item for each role.
	 *
	 * <p>
	 * Not all roles must be represented in the result.
	 *
	 * @param roles
	 *            the roles to check for
	 * @return a map of role to item
	 */
	@Nonnull
	ImmutableSetMultimap<Role, ItemId> getItemsWithReadRoles(Set<? extends Role> roles);

	/**
	 * Deletes all role information for the given items.
	 *
	 * @param itemIds
	 *            the items for which the role information should be deleted
	 */
	void deleteReadRoles(Set<ItemId> itemIds);
}
