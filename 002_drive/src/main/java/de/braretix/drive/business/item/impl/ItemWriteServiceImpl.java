/*
 * Spring service that applies item changes through ItemDAO. markShareAsDeleted is the only method
 * that also writes a second store, removing share permissions through SharePermissionDAO. The
 * Micrometer @Observed annotation on the class marks its public methods for observation. Nothing
 * here opens a transaction, including around the two calls in markShareAsDeleted.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.base.Optional;

import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Observed
@Service
public class ItemWriteServiceImpl implements ItemWriteService
{
    private final ItemDAO _itemDao;
    private final SharePermissionDAO _sharePermissionDAO;

    @Autowired
    public ItemWriteServiceImpl(final ItemDAO itemDao,
                                final SharePermissionDAO sharePermissionDAO)
    {
        _itemDao = itemDao;
        _sharePermissionDAO = sharePermissionDAO;
    }

    @Override
    public void setParents(final Map<ItemId, Optional<ItemId>> parents)
    {
        _itemDao.setParents(parents);
    }

    @Override
    public void setNames(final Map<ItemId, String> names)
    {
        _itemDao.setNames(names);
    }

    @Override
    public void setTenantIdIfNotExists(final ItemId shareId,
                                       final TenantId tenantId)
    {
        _itemDao.setTenantIdIfNotExists(shareId, tenantId);
    }

    @Override
    public void markShareAsDeleted(final Set<ItemId> shareIds)
    {
        // Items are marked deleted first and their share permissions removed second; if the second
        // call throws, the first has already been issued, since no transaction is opened here to
        // span both.
        _itemDao.markAsDeleted(shareIds);
        _sharePermissionDAO.deleteShares(shareIds);
    }

    @Override
    public void markAsDeleted(final Set<ItemId> deletedItemsForTypes)
    {
        // Unlike markShareAsDeleted, this leaves share permissions untouched.
        _itemDao.markAsDeleted(deletedItemsForTypes);
    }

    @Override
    public void markAsActiveIfDeleted(final Set<ItemId> itemIds)
    {
        _itemDao.markAsActiveIfDeleted(itemIds);
    }

    @Override
    public void storeItem(final Map<ItemId, ItemCreateModel> items)
    {
        _itemDao.storeItems(items);
    }

    @Override
    public void createIfNotExists(final ItemCreateModel item)
    {
        // Delegates to insertItem without checking first, so leaving an existing item alone is up
        // to the DAO.
        _itemDao.insertItem(item);
    }
}
