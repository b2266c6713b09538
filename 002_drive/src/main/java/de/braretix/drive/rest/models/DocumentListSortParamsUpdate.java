/*
 * Request body that Jackson builds from the JSON properties sortBy and direction through the
 * annotated constructor. It is then turned into the domain DocumentListSortParams.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.model.SortDirection;

public class DocumentListSortParamsUpdate {
  private final DocumentSortField _sortBy;
  private final SortDirection _direction;

  public DocumentListSortParamsUpdate(
      @JsonProperty("sortBy") final DocumentSortField sortBy,
      @JsonProperty("direction") final SortDirection direction) {
    _sortBy = sortBy;
    _direction = direction;
  }

  public DocumentSortField getSortBy() {
    return _sortBy;
  }

  public SortDirection getDirection() {
    return _direction;
  }

  /**
   * Builds a new DocumentListSortParams on each call and passes both fields through unchanged.
   */
  public DocumentListSortParams toDocumentListSortParams() {
    return new DocumentListSortParams(_sortBy, _direction);
  }
}
