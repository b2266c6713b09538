/*
 * Applies item writes through ItemDAO and keeps the dependent data and publication in step.
 * Deletion marks items as deleted, removes their actions, read roles and shares, and publishes the
 * ids that were not deleted before. Storing publishes, after the surrounding transaction, the ids
 * whose previous state counted as deleted. Purging is handed to ItemPurgeServiceImpl. Both
 * markAsDeleted and storeItem read the old items first, because that snapshot decides what gets
 * published.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.authorization.ItemActionDAO;
import de.braretix.drive.persistence.authorization.ItemReadRoleDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Observed
@ParametersAreNonnullByDefault
@Service
public class ItemWriteServiceImpl
	implements ItemWriteService {
	private final ItemDAO _itemDao;
	private final ItemActionDAO _itemActionDAO;
	private final ItemReadRoleDAO _itemReadRoleDAO;
	private final SharePermissionDAO _sharePermissionDAO;
	private final DocumentPublisher _documentPublisher;
	/**
	 * Typed as the concrete purge class; purge below only forwards to it.
	 */
	private final ItemPurgeServiceImpl _itemPurgeService;
	private final TransactionSupport _transactionSupport;

	@Autowired
	public ItemWriteServiceImpl(
		final ItemDAO itemDao, final ItemActionDAO itemActionDAO,
		final ItemReadRoleDAO itemReadRoleDAO, final SharePermissionDAO sharePermissionDAO,
		final DocumentPublisher documentPublisher, final ItemPurgeServiceImpl itemPurgeService,
		final TransactionSupport transactionSupport) {
		_itemDao = itemDao;
		_itemActionDAO = itemActionDAO;
		_itemReadRoleDAO = itemReadRoleDAO;
		_sharePermissionDAO = sharePermissionDAO;
		_documentPublisher = documentPublisher;
		_itemPurgeService = itemPurgeService;
		_transactionSupport = transactionSupport;
	}

	@Override
	public void setParents(final Map<ItemId, Optional<ItemId>> parents) {
		_itemDao.setParents(parents);
	}

	@Override
	public void setNames(final Map<ItemId, String> names) {
		_itemDao.setNames(names);
	}

	@Override
	public void setTenantIdIfNotExists(final ItemId itemId, final TenantId tenantId) {
		_itemDao.setTenantIdIfNotExists(itemId, tenantId);
	}

	@Override
	public void markAsDeleted(final Set<ItemId> itemIds) {
		// The snapshot is taken before marking. If it were read afterwards, the filter below could
		// no longer tell which items changed state.
		ImmutableMap<ItemId, ItemBO> oldItems = _itemDao.getItems(itemIds);

		_itemDao.markAsDeleted(itemIds);

		// delete permissions for this item
		_itemActionDAO.deleteItemActions(itemIds);
		_itemReadRoleDAO.deleteReadRoles(itemIds);
		_sharePermissionDAO.deleteShares(itemIds);
		// Only ids that were not deleted beforehand are published, so a repeated delete for an
		// item does not publish it again. This publish runs at once, unlike the deferred one in
		// storeItem.
		_documentPublisher.publishItems(itemIds.stream()
			.filter(id -> !ItemBO.isItemDeleted(oldItems.get(id)))
			.collect(ImmutableSet.toImmutableSet()));
	}

	@Override
	public void storeItem(final Map<ItemId, ItemCreateModel> items) {
		// Ids not yet in the database give a null lookup here, and that null is passed as is to
		// ItemBO.isItemDeleted.
		ImmutableMap<ItemId, ItemBO> oldItems = _itemDao.getItems(items.keySet());

		_itemDao.storeItems(items);

		// Publishing is handed to doAfterTransaction rather than run inline. It selects the ids
		// whose previous state counted as deleted, that is, items stored again after a deletion.
		_transactionSupport.doAfterTransaction(() -> {
			_documentPublisher.publishItems(items.keySet().stream()
				.filter(id -> ItemBO.isItemDeleted(oldItems.get(id)))
				.collect(ImmutableSet.toImmutableSet()));
		});
	}

	@Override
	public Set<ItemId> purge(final Set<ItemId> items) {
		return _itemPurgeService.purge(items);
	}

}
