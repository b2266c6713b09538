package de.braretix.drive.business.authorization;

import com.google.common.collect.ImmutableListMultimap;

import de.braretix.drive.common.model.AbstractId;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Loads authorization items by id; each id maps to a list of items, so one id can yield several.
 */
public interface ItemService {

	@Nonnull
	ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>>
	loadItems(@Nonnull Set<? extends AbstractId<?>> ids);
}
