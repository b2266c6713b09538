/*
 * Spring service that answers every item read by delegating straight to ItemDAO, with no caching,
 * filtering or transaction handling of its own. Each method passes its arguments through unchanged
 * and returns the DAO result as is, so null handling, behaviour on empty input and the meaning of
 * the int results all come from the DAO.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemDAO;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemReadServiceImpl implements ItemReadService
{
    /**
     * The only collaborator; injected once through the constructor and never reassigned.
     */
    private final ItemDAO _itemDAO;

    @Autowired
    public ItemReadServiceImpl(final ItemDAO itemDAO)
    {
        _itemDAO = itemDAO;
    }

    @Override
    public ImmutableMap<ItemId, ItemBO> getItems(final Set<ItemId> newItemIds)
    {
        return _itemDAO.getItems(newItemIds);
    }

    @Override
    public int forAllItemsWithDocuments(final int chunkSize,
                                        final Consumer<List<ItemId>> itemConsumer)
    {
        return _itemDAO.forAllItemsWithDocuments(chunkSize, itemConsumer);
    }

    @Override
    public int forAllShares(final Consumer<ItemBO> shareConsumer)
    {
        return _itemDAO.forAllShares(shareConsumer);
    }

    @Override
    public Set<ItemId> getDeletedItemsForTypes(final Duration forMoreThan,
                                               final Set<ItemType> types)
    {
        return _itemDAO.getDeletedItemsForTypes(forMoreThan, types);
    }

    @Override
    public Set<ItemId> getDeletedItemsForDeletedTenants(final Duration forMoreThan)
    {
        return _itemDAO.getDeletedItemsForDeletedTenants(forMoreThan);
    }

    @Override
    public Set<ItemId> getAllShareIds(final TenantId tenantId)
    {
        return _itemDAO.getAllShareIds(tenantId);
    }

    @Override
    public Set<ItemBO> getAllSharesForTenant(final TenantId tenantId)
    {
        return _itemDAO.getAllSharesForTenant(tenantId);
    }

    @Override
    @Nullable
    public ItemBO findItem(final ItemId itemId)
    {
        // May return null when the DAO finds no item, matching the Nullable annotation on the
        // interface.
        return _itemDAO.findItem(itemId);
    }
}
