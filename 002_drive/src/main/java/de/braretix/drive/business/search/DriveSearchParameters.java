/*
 * Immutable search request created only through its builder; the search service reads its
 * package-private fields directly and supplies defaults for absent options.
 */
package de.braretix.drive.business.search;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

public class DriveSearchParameters
extends AbstractImmutableEqualsObject
{
  final String _searchText;
  final Optional<DocumentId> _searchInFolder;
  final Optional<ItemType> _parentItemType;
  final Optional<Integer> _limit;
  final Optional<Integer> _offset;
  final Optional<SearchSortParams> _sortParams;

  DriveSearchParameters(final DriveSearchParamsBuilder params)
  {
    // The superclass receives the raw builder values, before the empty-string and Optional
    // conversions below.
    super(params._searchText, params._searchInFolder, params._parentItemType, params._sortParams, params._limit,
        params._offest);
    // A null search text becomes the empty string, and every other unset option becomes
    // Optional.absent, which the search service replaces with its defaults.
    _searchText = Strings.nullToEmpty(params._searchText);
    _searchInFolder = Optional.fromNullable(params._searchInFolder);
    _parentItemType = Optional.fromNullable(params._parentItemType);
    _limit = Optional.fromNullable(params._limit);
    _offset = Optional.fromNullable(params._offest);
    _sortParams = Optional.fromNullable(params._sortParams);
  }

  public static DriveSearchParamsBuilder builder()
  {
    return new DriveSearchParamsBuilder();
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
        .add("searchText", _searchText)
        .add("searchInFolder", _searchInFolder)
        .add("parentItemType", _parentItemType)
        .add("sortParams", _sortParams)
        .add("limit", _limit)
        .add("offset", _offset)
        .toString();
  }
}
