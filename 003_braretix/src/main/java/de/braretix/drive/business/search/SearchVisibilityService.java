/*
 * Loads, in one batch, the roles that hold each requested action on each item, returned as a table
 * keyed by item and action.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

public interface SearchVisibilityService
{
  ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>> loadVisibilities(SetMultimap<ItemId, StaticAction> requests);
}
