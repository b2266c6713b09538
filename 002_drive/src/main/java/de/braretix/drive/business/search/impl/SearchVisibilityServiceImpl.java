/*
 * Resolves which roles may see each item for each requested action. Only items requested with the
 * document read action are sent to the permission connector, in a single call; the roles returned
 * for an item are then placed under every action requested for that item.
 */
package de.braretix.drive.business.search.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.business.search.SearchVisibilityService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.util.EntryCollectors;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchVisibilityServiceImpl implements SearchVisibilityService {

	/**
	 * Package visibility lets tests reach the connector directly.
	 */
	@VisibleForTesting
	final PermissionRequestConnector _permissionRequestConnector;

	@Autowired
	public SearchVisibilityServiceImpl(
			final PermissionRequestConnector permissionRequestConnector) {
		_permissionRequestConnector = permissionRequestConnector;
	}

	@Override
	public ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>> loadVisibilities(
			SetMultimap<ItemId, StaticAction> itemsAndActions) {

		final ImmutableSetMultimap<ItemId, Role> visibilitiesFromPermission = loadVisibilitiesFromPermission(itemsAndActions);

		// One cell per requested pair, with the item's roles regardless of the action; an item
		// never asked for with document read, or unknown to the permission service, gets an empty
		// role set because a multimap returns an empty set for a missing key. Example: an item
		// requested with document read and one other action gets the same roles in both cells.
		return EntryStream.from(itemsAndActions)
				.collect(ImmutableTable.toImmutableTable(Map.Entry::getKey, Map.Entry::getValue, entry -> {
					final ItemId itemId = entry.getKey();
					return visibilitiesFromPermission.get(itemId);
				}));
	}

	private ImmutableSetMultimap<ItemId, Role> loadVisibilitiesFromPermission(
			SetMultimap<ItemId, StaticAction> itemsAndActions) {

		// Item ids are sent as their string form, deduplicated, and only for document read
		// requests.
		final ImmutableSet<String> permissionRelatedActions = EntryStream.from(itemsAndActions)
				.filterValue(StaticAction.DOCUMENT_READ::equals)
				.mapKey(AbstractId::getId)
				.keys()
				.collect(ImmutableSet.toImmutableSet());

		final ImmutableSetMultimap<String, Role> visibilities = _permissionRequestConnector
				.visibility(permissionRelatedActions);

		// transform the permission client model to our item model
		return EntryStream.from(visibilities)
				.mapKey(ItemId::new)
				.collect(EntryCollectors.toImmutableSetMultimap());
	}
}
