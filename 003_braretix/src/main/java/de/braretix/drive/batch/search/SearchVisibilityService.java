/*
 * Resolves role visibility in bulk. Given each item with the actions to check, it returns a table
 * from item and action to the set of roles allowed that action.
 */
package de.braretix.drive.batch.search;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchVisibilityService {

    @Nonnull
    ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>> loadVisibilities(SetMultimap<ItemId, StaticAction> itemActions);
}
