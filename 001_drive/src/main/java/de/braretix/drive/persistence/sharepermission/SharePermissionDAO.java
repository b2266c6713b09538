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

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SharePermissionDAO
{

    /**
     * Stores the permission for the specified share and role.
     * @param sharePermissions the share permissions to set.
     */
    void setPermission(Table<ItemId, Role, SharePrivilege> sharePermissions);

    /**
     * Removes all permissions.
     * @param share identifies the share.
     */
    void deletePermissions(ItemId share);

    /**
     * Removes all permissions of the role.
     * @param role User role.
     */
    void deletePermissions(Role role);

    /**
     * Gets permissions for shares.
     * @param shares identifies the shares.
     * @return table with share id as rows, role as columns, and permission as cell value
     */
    @Nonnull
    ImmutableTable<ItemId, Role, SharePrivilege> getPermissions(Set<ItemId> shares);

    /**
     * For each given role, the shares it holds any permission on. Only ids starting with 'SHARE,'
     * are included, so other items under the same role are left out.
     */
    @Nonnull
    ImmutableSetMultimap<Role, ItemId> getSharesAccessibleBy(Set<Role> roles);

	/**
	 * Passes every stored permission row to the consumer.
	 */
	int forEach(Consumer<SharePermissionBO> consumer);

	void deleteShares(Set<ItemId> shareIds);

	/**
	 * Tenants found from tenant roles in the permission rows. Roles that TenantId.fromRole turns
	 * into null are skipped.
	 */
	@Nonnull
	ImmutableSet<TenantId> getAllTenantRoles();

	/**
	 * Hands the permissions of role over to allUsersRole. Where a share already has a row for
	 * allUsersRole, that row stays and the old role's row is dropped.
	 */
	void migrateTenantRole(Role role, Role allUsersRole);
}
