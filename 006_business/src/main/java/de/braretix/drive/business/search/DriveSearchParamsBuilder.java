/*
 * Mutable fluent builder: each setter stores one value and returns this, so calls can be chained.
 * build() hands the current state to a new DriveSearchParameters, which copies it into its own
 * fields. The constructor is package-private, so code outside this package obtains a builder
 * through DriveSearchParameters.builder().
 */
package de.braretix.drive.business.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.SortDirection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Builder for document search requests. */
@ParametersAreNonnullByDefault
public class DriveSearchParamsBuilder
{
	String				_searchText		 = "";
	DocumentId			_searchInFolder	 = null;
	ItemType			_parentItemType	  = null;
	ItemId				_grandmaItemId	   = null;
	/**
	 * DriveSearchParameters reads this field as its offset.
	 */
	Integer				_offest			  = null;
	Integer				_limit			   = null;
	SearchSortParams	_sortParams		  = null;

	DriveSearchParamsBuilder()
	{
	}

	@Nonnull
	public DriveSearchParamsBuilder searchText(String searchText)
	{
		_searchText = searchText;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder searchInFolder(DocumentId searchInFolder)
	{
		_searchInFolder = searchInFolder;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder parentItemType(ItemType parentItemType)
	{
		_parentItemType = parentItemType;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder grandmaItemId(ItemId grandmaItemId)
	{
		_grandmaItemId = grandmaItemId;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder paging(int offest, int limit)
	{
		_offest = offest;
		_limit = limit;
		return this;
	}

	@Nonnull
	public DriveSearchParamsBuilder sort(	SearchSortParams.SearchSortField sortField,
											SortDirection direction)
	{
		// Each call replaces any earlier sort, so only one sort field and direction are kept.
		_sortParams = new SearchSortParams(sortField, direction);
		return this;
	}

	@Nonnull
	public DriveSearchParameters build()
	{
		return new DriveSearchParameters(this);
	}
}
