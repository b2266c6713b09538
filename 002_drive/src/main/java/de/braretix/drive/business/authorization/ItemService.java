/*
 * Loads authorization items for a batch of ids; a list multimap lets one id map to several items.
 */
package de.braretix.drive.business.authorization;

import com.google.common.collect.ImmutableListMultimap;

import de.braretix.drive.common.model.AbstractId;

import java.util.Set;

public interface ItemService {
  ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> loadItems(
      Set<? extends AbstractId<?>> ids);
}
