/*
 * Immutable sort and paging settings for document queries: field, direction, offset, limit and
 * locale. The defaults are kept as strings and parsed once into DEFAULT, which sorts by NAME
 * ascending from offset 0 with limit 100 and locale "de". Each set method returns a new instance
 * with one value replaced and leaves the receiver unchanged, so calls can be chained.
 */
package de.braretix.drive.common.document.model;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentSortParams extends AbstractImmutableEqualsObject {

  /**
   * These strings must stay a valid enum constant name, a valid direction name and parseable
   * integers; otherwise valueOf or Integer.parseInt throws while the class initialises and the
   * class cannot be used.
   */
  public static final String DEFAULT_SORTFIELD = "NAME";
  public static final String DEFAULT_DIRECTION = "ASC";
  public static final String DEFAULT_OFFSET = "0";
  public static final String DEFAULT_LIMIT = "100";
  public static final String DEFAULT_LANGUAGE = "de";
  public static final DocumentSortParams DEFAULT = new DocumentSortParams(
      DocumentSortField.valueOf(DEFAULT_SORTFIELD),
      SortDirection.valueOf(DEFAULT_DIRECTION),
      Integer.parseInt(DEFAULT_OFFSET),
      Integer.parseInt(DEFAULT_LIMIT),
      new Locale(DEFAULT_LANGUAGE)
  );

  private final int _limit;
  private final int _offset;
  private final SortDirection _sortDirection;
  private final DocumentSortField _sortField;
  private final Locale _locale;

  public DocumentSortParams(DocumentSortField sortField, SortDirection sortDirection, Locale locale) {
    // Takes the offset and limit from the string defaults, giving 0 and 100.
    this(sortField, sortDirection, Integer.parseInt(DEFAULT_OFFSET), Integer.parseInt(DEFAULT_LIMIT), locale);
  }

  /**
   * Offset and limit are stored as given; no range is enforced here.
   */
  public DocumentSortParams(DocumentSortField sortField, SortDirection sortDirection, int offset, int limit, Locale locale) {
    // The locale is not passed to the superclass, only the four sort and paging values are.
    super(sortField, sortDirection, offset, limit);
    _sortField = sortField;
    _sortDirection = sortDirection;
    _offset = offset;
    _limit = limit;
    _locale = locale;
  }

  public int getLimit() {
    return _limit;
  }

  public int getOffset() {
    return _offset;
  }

  @Nonnull
  public SortDirection getSortDirection() {
    return _sortDirection;
  }

  @Nonnull
  public DocumentSortField getSortField() {
    return _sortField;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sortField", _sortField)
        .add("sortDirection", _sortDirection)
        .add("offset", _offset)
        .add("limit", _limit)
        .toString();
  }

  @Nonnull
  public DocumentSortParams setDirection(SortDirection sortDirection) {
    // The receiver is never changed, so the returned object must be used; e.g.
    // DEFAULT.setOffset(100).setLimit(50) yields NAME, ASC, offset 100, limit 50, locale de while
    // DEFAULT stays at offset 0, limit 100.
    return new DocumentSortParams(_sortField, sortDirection, _offset, _limit, _locale);
  }

  @Nonnull
  public DocumentSortParams setOffset(int offset) {
    return new DocumentSortParams(_sortField, _sortDirection, offset, _limit, _locale);
  }

  @Nonnull
  public DocumentSortParams setLimit(int limit) {
    return new DocumentSortParams(_sortField, _sortDirection, _offset, limit, _locale);
  }

  @Nonnull
  public DocumentSortParams setSortField(DocumentSortField sortField) {
    return new DocumentSortParams(sortField, _sortDirection, _offset, _limit, _locale);
  }

  @Nonnull
  public DocumentSortParams setLocale(Locale locale) {
    return new DocumentSortParams(_sortField, _sortDirection, _offset, _limit, locale);
  }

  @Nonnull
  public Locale getLocale() {
    return _locale;
  }
}
