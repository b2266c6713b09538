/*
 * Immutable search settings built by DriveSearchParamsBuilder and read field by field by
 * DocumentSearchServiceImpl through package-private access; missing values become an empty text or
 * absent Optionals.
 */
package de.braretix.drive.business.search;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveSearchParameters extends AbstractImmutableEqualsObject
{
	/** Fulltext search */
	final String _searchText;
	/** Search within folder id */
	final Optional<DocumentId> _searchInFolder;
	/** Search against all documents with given parent item type */
	final Optional<ItemType> _parentItemType;
	/** Search against all documents with given grandma item id */
	final Optional<ItemId> _grandmaItemId;
	/** Maximum number of search results */
	final Optional<Integer> _limit;
	/** Offset for already fetched results */
	final Optional<Integer> _offset;
	/** Field to sort search results by */
	final Optional<SearchSortParams> _sortParams;

	/**
	 * Reached only through the builder; the superclass receives the raw builder values, still
	 * possibly null and before any normalisation, while the fields below hold the normalised ones.
	 */
	DriveSearchParameters(final DriveSearchParamsBuilder params)
	{
		super(params._searchText, params._searchInFolder, params._parentItemType, params._grandmaItemId, params._sortParams,
		    params._limit, params._offest);

		// Null text becomes empty, which the search turns into a match-all query.
		_searchText = Strings.nullToEmpty(params._searchText);
		// Each unset builder value (null) becomes Optional.absent(), so the search service tests
		// isPresent instead of checking for null.
		_searchInFolder = Optional.fromNullable(params._searchInFolder);
		_parentItemType = Optional.fromNullable(params._parentItemType);
		_grandmaItemId = Optional.fromNullable(params._grandmaItemId);
		_limit = Optional.fromNullable(params._limit);
		_offset = Optional.fromNullable(params._offest);
		_sortParams = Optional.fromNullable(params._sortParams);
	}

	@Nonnull
	public static DriveSearchParamsBuilder builder()
	{
		return new DriveSearchParamsBuilder();
	}

	@Override
	public String toString()
	{
		// Lists every field with its Optional shown as absent or present; the grandma id is
		// labelled grandmaItem.
		return MoreObjects.toStringHelper(this) //
		    .add("searchText", _searchText) //
		    .add("searchInFolder", _searchInFolder) //
		    .add("parentItemType", _parentItemType) //
		    .add("grandmaItem", _grandmaItemId) //
		    .add("sortParams", _sortParams) //
		    .add("limit", _limit) //
		    .add("offset", _offset) //
		    .toString();
	}
}
