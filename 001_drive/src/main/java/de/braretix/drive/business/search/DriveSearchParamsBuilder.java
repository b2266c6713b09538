/*
 * Mutable collector for search settings whose build step snapshots the current values into a new
 * DriveSearchParameters; setters return the builder for chaining, and a later call to the same
 * setter overwrites the earlier value.
 */
package de.braretix.drive.business.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.SortDirection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveSearchParamsBuilder
{
	/**
	 * Starts empty rather than null; every other field stays null until set, and null means the
	 * setting is not applied.
	 */
	String _searchText = "";
	DocumentId _searchInFolder;
	ItemType _parentItemType;
	ItemId _grandmaItemId;
	Integer _offest = null;
	Integer _limit = null;
	SearchSortParams _sortParams;

	DriveSearchParamsBuilder()
	{
	}

	@Nonnull
	public DriveSearchParamsBuilder searchText(final String searchText)
	{
		_searchText = searchText;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder searchInFolder(final DocumentId searchInFolder)
	{
		_searchInFolder = searchInFolder;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder parentItemType(final ItemType parentItemType)
	{
		_parentItemType = parentItemType;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder grandmaItemId(final ItemId grandmaItemId)
	{
		_grandmaItemId = grandmaItemId;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder paging(final int offest, final int limit)
	{
		_offest = offest;
		_limit = limit;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder sort(final SearchSortParams.SearchSortField sortField, final SortDirection direction)
	{
		_sortParams = new SearchSortParams(sortField, direction);
		return this;
	}

	@Nonnull
	public DriveSearchParameters build()
	{
		// The builder can keep being changed and built again; objects already built keep the
		// values they copied.
		return new DriveSearchParameters(this);
	}
}
