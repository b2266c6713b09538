/*
 * Immutable pair of sort column and direction; DEFAULT sorts by name ascending.
 */
package de.braretix.drive.common.document.model;

import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentListSortParams extends AbstractImmutableEqualsObject {

  public static final DocumentListSortParams DEFAULT = new DocumentListSortParams(DocumentSortField.NAME, SortDirection.ASC);

  private final DocumentSortField _column;
  private final SortDirection _direction;

  public DocumentListSortParams(DocumentSortField column, SortDirection direction) {
    // The same two values are handed to the superclass constructor as well as stored here.
    super(column, direction);
    _column = column;
    _direction = direction;
  }

  @Nonnull
  public DocumentSortField getColumn() {
    return _column;
  }

  @Nonnull
  public SortDirection getDirection() {
    return _direction;
  }
}
