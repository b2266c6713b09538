/*
 * Spring implementation of ItemReadService that passes every call unchanged to ItemDAO. Lookups,
 * chunking, traversal order and the returned counts therefore all come from the DAO, and this
 * class adds no filtering, caching or transaction handling of its own.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.item.ItemDAO;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ItemReadServiceImpl implements ItemReadService
{
	private final ItemDAO _itemDAO;

	@Autowired
	public ItemReadServiceImpl(ItemDAO itemDAO)
	{

		_itemDAO = itemDAO;
	}

	@Override
	public ImmutableMap<ItemId, ItemBO> getItems(Set<ItemId> itemIds)
	{
		return _itemDAO.getItems(itemIds);
	}

	@Override
	public int forAllItemsWithDocuments(
		int chunkSize, Consumer<List<ItemId>> consumer)
	{
		return _itemDAO.forAllItemsWithDocuments(chunkSize, consumer);
	}

	@Override
	public int forAllShares(Consumer<ItemBO> consumer)
	{
		return _itemDAO.forAllShares(consumer);
	}

}
