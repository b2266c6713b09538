package de.braretix.drive.common.document.model;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.model.SortDirection;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A pack of params for getting a sorted list of documents.
 */
@ParametersAreNonnullByDefault
public class DocumentSortParams extends AbstractImmutableEqualsObject {

    public final static String DEFAULT_SORTFIELD = "NAME";
    public final static String DEFAULT_DIRECTION = "ASC";
    public final static String DEFAULT_OFFSET = "0";
    public final static String DEFAULT_LIMIT = "100";
    public final static String DEFAULT_LANGUAGE = "de";
    /**
     * DEFAULT is built by parsing the string constants above, so each must stay a valid enum
     * constant name or integer. A bad value fails class initialisation. The defaults give offset
     * 0, limit 100 and locale "de".
     */
    public final static DocumentSortParams DEFAULT = new DocumentSortParams(DocumentSortField.valueOf(DEFAULT_SORTFIELD),
            SortDirection.valueOf(DEFAULT_DIRECTION), Integer.parseInt(DEFAULT_OFFSET),Integer.parseInt(DEFAULT_LIMIT), new Locale(DEFAULT_LANGUAGE));

    private final int _limit;
    private final int _offset;
    private final SortDirection _sortDirection;
    private final DocumentSortField _sortField;
    private final Locale _locale;

    /**
     * Create an initialized pack of params.
     *
     * @param sortField the field that is used for sorting
     * @param sortDirection the sort direction
     * @param offset the offset to the first elem to be put into the list (used for paging)
     * @param limit the maximum number of list entries (used for paging)
     * @param locale the locale
     */
    public DocumentSortParams(DocumentSortField sortField, SortDirection sortDirection, int offset, int limit, Locale locale) {
        // Only sort field, direction, offset and limit go to the superclass constructor. The
        // locale is stored here alone and is not among the values handed up.
        super(sortField, sortDirection, offset, limit);
        this._sortField = sortField;
        this._sortDirection = sortDirection;
        // Offset and limit are not range-checked; negative or zero values are kept as given.
        this._offset = offset;
        this._limit = limit;
        this._locale = locale;
    }

    /**
     * Get the maximum size of the result list.
     *
     * @return the maximum size of the result list
     */
    public int getLimit() {
        return _limit;
    }

    /**
     * Get the offset to the first elem that is added to the list. This is used for paging.
     *
     * @return the offset to the first elem that is added to the list
     */
    public int getOffset() {
        return _offset;
    }

    /**
     * Get the sort direction.
     *
     * @return the sort direction
     */
    @Nonnull
    public SortDirection getSortDirection() {
        return _sortDirection;
    }

    /**
     * Get the sort field.
     *
     * @return the sort field
     */
    @Nonnull
    public DocumentSortField getSortField() {
        return _sortField;
    }

    @Override
    public String toString() {
        // The locale is left out of the string form.
        return MoreObjects.toStringHelper(this)
                .add("sortField", _sortField)
                .add("sortDirection", _sortDirection)
                .add("offset", _offset)
                .add("limit", _limit)
                .toString();
    }

    /**
     * Each setter returns a new instance with one value replaced and leaves this instance
     * unchanged. Calls must be chained or their results kept.
     */
    @Nonnull
    public DocumentSortParams setDirection(SortDirection sortDirection) {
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
