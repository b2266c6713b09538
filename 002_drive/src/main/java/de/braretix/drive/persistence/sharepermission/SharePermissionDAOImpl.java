/*
 * Implements share-permission storage on top of SharePermissionMapper. DAOSupport drives the
 * set-based lookups, the bulk share delete and the full-table walk. TransactionSupport groups the
 * two statements of the tenant-role migration. Single-share and single-role deletes and per-cell
 * inserts call the mapper directly, and results come back as Guava immutable collections.
 */
package de.braretix.drive.persistence.sharepermission;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.util.ObjectUtil;
import de.braretix.drive.mybatis.DAOSupport;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.permission.client.model.Role;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SharePermissionDAOImpl implements SharePermissionDAO {
    private final DAOSupport _daoSupport;
    private final SharePermissionMapper _mapper;
    private final TransactionSupport _transactionSupport;

    @Autowired
    public SharePermissionDAOImpl(final DAOSupport daoSupport, final SharePermissionMapper mapper,
        final TransactionSupport transactionSupport) {
        _daoSupport = daoSupport;
        _mapper = mapper;
        _transactionSupport = transactionSupport;
    }

    @Override
    public void setPermission(final Table<ItemId, Role, SharePrivilege> sharePermissions) {
        // Each cell becomes its own insert, in cell-set order; its share, role and privilege each
        // go through ObjectUtil.checkNotNull before reaching the mapper.
        for (Table.Cell<ItemId, Role, SharePrivilege> cell : sharePermissions.cellSet()) {
            final ItemId row = ObjectUtil.checkNotNull(cell.getRowKey());
            final Role column = ObjectUtil.checkNotNull(cell.getColumnKey());
            final SharePrivilege value = ObjectUtil.checkNotNull(cell.getValue());
            _mapper.setPermission(row, column, value);
        }
    }

    @Override
    public void deletePermissions(final ItemId share) {
        _mapper.deletePermissions(share);
    }

    @Override
    public void deletePermissions(final Role role) {
        _mapper.deletePermissionsForRole(role);
    }


    @Override
    public ImmutableTable<ItemId, Role, SharePrivilege> getPermissions(final Set<ItemId> shares) {
        // The set passes through DAOSupport.partition and asTable, which drives the mapper's
        // getPermissions; the mapper labels each row's columns row, col and value for that step.
        return _daoSupport.partition(shares)
            .asTable(_mapper::getPermissions);
    }

    @Override
    public ImmutableSetMultimap<Role, ItemId> getSharesAccessibleBy(final Set<Role> roles) {
        // Same route as getPermissions, but each result pairs a role key with a share id value.
        return _daoSupport.partition(roles)
            .asSetMultimap(_mapper::getSharesAccessibleBy);
    }

    @Override
    public int forEach(final Consumer<SharePermissionBO> consumer) {
        return _daoSupport.forAll(consumer, _mapper::forEach);
    }

    @Override
    public void deleteShares(final Set<ItemId> shareIds) {
        _daoSupport.partition(shareIds).noResult(_mapper::deleteShares);
    }

    @Override
    public ImmutableSet<TenantId> getAllTenantRoles() {
        // The mapper returns only roles whose name starts with TENANT,; any that TenantId.fromRole
        // maps to null are dropped, and equal tenant ids collapse into one entry.
        return _mapper.getAllTenantRoles().stream()
            .map(TenantId::fromRole)
            .filter(Objects::nonNull)
            .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void migrateTenantRole(final Role tenantRole, final Role allUsersGroupRole) {
        // The update must run before the delete. It moves a tenant grant onto the group role only
        // where the share has no group row yet. The delete then clears the skipped rows. Example:
        // share A with tenant READ becomes group READ; share B with tenant READ and group WRITE
        // keeps WRITE and loses the tenant row.
        _transactionSupport.doInTransaction(() -> {
            _mapper.migrateTenantRole(tenantRole, allUsersGroupRole);
            _mapper.deleteAllTenantRoles(tenantRole);
        });
    }
}
