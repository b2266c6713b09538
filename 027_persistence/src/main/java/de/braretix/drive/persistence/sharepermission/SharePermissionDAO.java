/*
 * Storage contract for share permissions, where each grant pairs a share item id and a role with
 * one privilege. Writes take a Guava table of those triples, and reads return immutable tables or
 * multimaps.
 */
package de.braretix.drive.persistence.sharepermission;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.model.Role;

import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SharePermissionDAO {

    void setPermission(Table<ItemId, Role, SharePrivilege> permissions);

    void deletePermissions(ItemId shareId);

    @Nonnull
    ImmutableTable<ItemId, Role, SharePrivilege> getPermissions(Set<ItemId> shareIds);

    /**
     * The result is keyed by role, so callers can look up which shares each of the given roles
     * reaches.
     */
    @Nonnull
    ImmutableSetMultimap<Role, ItemId> getSharesAccessibleBy(Set<Role> userRoles);

    int forEach(Consumer<SharePermissionBO> consumer);

    void deleteShares(Set<ItemId> shareIds);
}
