/*
 * Applies item writes through ItemDAO and republishes affected items through DocumentPublisher.
 * Both markAsDeleted and storeItem first read the current items, then write, then publish only the
 * ids whose deleted state changes. Deletion also clears item actions, read roles and share
 * permissions for the same ids.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.authorization.ItemActionDAO;
import de.braretix.drive.persistence.authorization.ItemReadRoleDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ItemWriteServiceImpl implements ItemWriteService
{
	private final ItemDAO _itemDao;
	private final ItemActionDAO _itemActionDAO;
	private final ItemReadRoleDAO _itemReadRoleDAO;
	private final SharePermissionDAO _sharePermissionDAO;
    private final DocumentPublisher _documentPublisher;

	@Autowired
    public ItemWriteServiceImpl(ItemDAO itemDao, ItemActionDAO itemActionDAO,
		ItemReadRoleDAO itemReadRoleDAO,
		SharePermissionDAO sharePermissionDAO, DocumentPublisher documentPublisher)
    {
		_itemDao = itemDao;
		_itemActionDAO = itemActionDAO;
		_itemReadRoleDAO = itemReadRoleDAO;
		_sharePermissionDAO = sharePermissionDAO;
		_documentPublisher = documentPublisher;
	}

	@Override
	public void setParents(Map<ItemId, Optional<ItemId>> parents)
	{
		_itemDao.setParents(parents);
	}

	@Override
	public void setNames(Map<ItemId, String> names)
	{
		_itemDao.setNames(names);
	}

	@Override
	public void markAsDeleted(Set<ItemId> itemIds)
	{
		// The old state must be read before markAsDeleted runs; otherwise every id would already
		// look deleted and the filter below would publish nothing.
		ImmutableMap<ItemId, ItemBO> oldItems = _itemDao.getItems(itemIds);
		_itemDao.markAsDeleted(itemIds);
		// Actions, read roles and shares are removed for all given ids, including ones that were
		// already deleted.
		_itemActionDAO.deleteItemActions(itemIds);
		_itemReadRoleDAO.deleteReadRoles(itemIds);
		_sharePermissionDAO.deleteShares(itemIds);
		// Publishes only ids that ItemBO.isItemDeleted did not report as deleted before this call,
		// so repeated deletes of the same item publish once.
		_documentPublisher.publishItems(itemIds.stream().filter(itemId -> !ItemBO.isItemDeleted(oldItems.get(itemId)))
			.collect(ImmutableSet.toImmutableSet()));
	}

	@Override
	public void storeItem(Map<ItemId, ItemCreateModel> items)
	{
		// The old state is read before storing so that items which were deleted and are now stored
		// again can be told apart from plain updates.
		ImmutableMap<ItemId, ItemBO> oldItems = _itemDao.getItems(items.keySet());
		_itemDao.storeItems(items);
		// The inverse of markAsDeleted: only ids whose old state ItemBO.isItemDeleted reports as
		// deleted are published.
		_documentPublisher.publishItems(items.keySet().stream().filter(itemId -> ItemBO.isItemDeleted(oldItems.get(itemId)))
			.collect(ImmutableSet.toImmutableSet()));
	}
}
