/*
 * Stores and reads which role holds which privilege on each share, delegating to
 * SharePermissionMapper. Bulk reads and deletes over sets go through DAOSupport.partition, which
 * hands the mapper lists for its IN clauses and builds Guava tables or multimaps from the rows;
 * single writes call the mapper directly.
 */
package de.braretix.drive.persistence.sharepermission;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class SharePermissionDAOImpl implements SharePermissionDAO
{
    private final DAOSupport _daoSupport;

    private final SharePermissionMapper _mapper;

    @Autowired
    public SharePermissionDAOImpl(final DAOSupport daoSupport,
        final SharePermissionMapper mapper)
    {
        _daoSupport = daoSupport;
        _mapper = mapper;
    }

    @Override
    public void setPermission(
        final Table<ItemId, Role, SharePrivilege> sharePermissions)
    {
        // Each cell is a share, role and privilege triple and becomes one INSERT; rows already
        // stored for the share are left in place, and deletePermissions is what removes them.
        for (final Table.Cell<ItemId, Role, SharePrivilege> cell : sharePermissions
            .cellSet())
        {
            _mapper.setPermission(cell.getRowKey(), cell.getColumnKey(),
                cell.getValue());
        }
    }

    @Override
    public void deletePermissions(final ItemId share)
    {
        _mapper.deletePermissions(share);
    }

    @Override
    public ImmutableTable<ItemId, Role, SharePrivilege> getPermissions(
        final Set<ItemId> shares)
    {
        // The mapper names each row's columns row, col and value, matching the share, role and
        // privilege of a table cell.
        return _daoSupport.partition(shares).asTable(_mapper::getPermissions);
    }

    @Override
    public ImmutableSetMultimap<Role, ItemId> getSharesAccessibleBy(
        final Set<Role> roles)
    {
        // Rows are keyed by role with the share as value, so a share reachable by two of the given
        // roles appears under both.
        return _daoSupport.partition(roles)
            .asSetMultimap(_mapper::getSharesAccessibleBy);
    }

    @Override
    public int forEach(final Consumer<SharePermissionBO> consumer)
    {
        return _daoSupport.forAll(consumer, _mapper::forEach);
    }

    @Override
    public void deleteShares(final Set<ItemId> shareIds)
    {
        _daoSupport.partition(shareIds).noResult(_mapper::deleteShares);
    }
}
