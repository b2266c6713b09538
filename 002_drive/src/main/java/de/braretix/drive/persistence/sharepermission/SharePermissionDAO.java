/*
 * Contract for reading and changing share permissions, kept as share id, role and privilege
 * triples; lookups and bulk deletes take sets of ids or roles.
 */
package de.braretix.drive.persistence.sharepermission;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;

import java.util.Set;
import java.util.function.Consumer;

public interface SharePermissionDAO {

    /**
     * Writes every table cell as one grant: the row key is the share, the column key the role, and
     * the value the privilege.
     */
    void setPermission(final Table<ItemId, Role, SharePrivilege> sharePermissions);

    void deletePermissions(final ItemId share);

    void deletePermissions(final Role role);

    ImmutableTable<ItemId, Role, SharePrivilege> getPermissions(final Set<ItemId> shares);

    ImmutableSetMultimap<Role, ItemId> getSharesAccessibleBy(final Set<Role> roles);

    int forEach(final Consumer<SharePermissionBO> consumer);

    void deleteShares(final Set<ItemId> shareIds);

    ImmutableSet<TenantId> getAllTenantRoles();

    /**
     * Moves the tenant role's grants onto the all-users group role, then removes the tenant role's
     * remaining rows.
     */
    void migrateTenantRole(Role tenantRole, Role allUsersGroupRole);
}
