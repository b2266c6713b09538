/*
 * Pairs a search sort field with a direction as an immutable value. Both values are also handed to
 * AbstractImmutableEqualsObject. SearchSortField lets callers map each field to their own result
 * through a visitor instead of a switch, so adding a constant means implementing accept for it.
 */
package de.braretix.drive.business.search;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchSortParams extends AbstractImmutableEqualsObject
{
    @ParametersAreNonnullByDefault
    public enum SearchSortField
    {
        RELEVANCE
        {
            @Override
            public <T> T accept(final Visitor<T> visitor)
            {
                return visitor.visitRelevance();
            }
        },
        NAME
        {
            @Override
            public <T> T accept(final Visitor<T> visitor)
            {
                return visitor.visitDocumentName();
            }
        },
        OWNER
        {
            @Override
            public <T> T accept(final Visitor<T> visitor)
            {
                return visitor.visitDocumentOwner();
            }
        },
        LAST_MODIFIED
        {
            @Override
            public <T> T accept(final Visitor<T> visitor)
            {
                return visitor.visitModifyDate();
            }
        },
        SIZE
        {
            @Override
            public <T> T accept(final Visitor<T> visitor)
            {
                return visitor.visitSize();
            }
        };

        /**
         * Each constant overrides this to call exactly one visitor method; for example NAME calls
         * visitDocumentName and LAST_MODIFIED calls visitModifyDate.
         */
        @Nonnull
        public abstract <T> T accept(Visitor<T> visitor);

        @ParametersAreNonnullByDefault
        public static interface Visitor<T>
        {
            @Nonnull
            T visitRelevance();

            @Nonnull
            T visitSize();

            @Nonnull
            T visitDocumentName();

            @Nonnull
            T visitDocumentOwner();

            @Nonnull
            T visitModifyDate();
        }
    }

    final SearchSortField _field;

    final SortDirection _direction;

    /**
     * Package-private, so only code in this package can create instances; the same two values are
     * passed to the superclass and kept in the fields.
     */
    SearchSortParams(final SearchSortField field, final SortDirection direction)
    {
        super(field, direction);
        _field = field;
        _direction = direction;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("field", _field).add("direction", _direction).toString();
    }
}
