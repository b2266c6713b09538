/*
 * Mutable builder for DriveSearchParameters, obtained from DriveSearchParameters.builder since the
 * constructor is package-private. Fields left unset stay null and become absent options on build.
 */
package de.braretix.drive.business.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.SortDirection;

import org.jspecify.annotations.Nullable;

public class DriveSearchParamsBuilder
{
  String _searchText = "";
  DocumentId _searchInFolder;
  ItemType _parentItemType;
  @Nullable Integer _offest = null;
  @Nullable Integer _limit = null;
  SearchSortParams _sortParams;

  DriveSearchParamsBuilder()
  {
  }

  public DriveSearchParamsBuilder searchText(final String searchText)
  {
    _searchText = searchText;
    return this;
  }

  public DriveSearchParamsBuilder searchInFolder(final DocumentId searchInFolder)
  {
    _searchInFolder = searchInFolder;
    return this;
  }

  public DriveSearchParamsBuilder parentItemType(final ItemType parentItemType)
  {
    _parentItemType = parentItemType;
    return this;
  }

  /**
   * Sets offset and limit together; if never called both stay null and the search uses offset 0
   * and limit 50. For example paging(100, 50) requests hits 101 to 150.
   */
  public DriveSearchParamsBuilder paging(final int offest, final int limit)
  {
    _offest = offest;
    _limit = limit;
    return this;
  }

  public DriveSearchParamsBuilder sort(
      final SearchSortParams.SearchSortField sortField, final SortDirection direction)
  {
    _sortParams = new SearchSortParams(sortField, direction);
    return this;
  }

  /**
   * Each build copies the current field values, so later setter calls do not change parameters
   * already built.
   */
  public DriveSearchParameters build()
  {
    return new DriveSearchParameters(this);
  }
}
