/*
 * Contract for storing which roles may read which items, and for finding the items a set of roles
 * may read.
 */
package de.braretix.drive.business.authorization;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;

public interface ItemReadRoleService {

    ImmutableSetMultimap<Role, ItemId> getItemsWithReadRoles(Set<? extends Role> roles);

    void setReadRoles(ItemId itemId, Set<? extends Role> roles);

    void updateItemReadRoles(Set<ItemId> items);
}
