/*
 * Immutable pair of a sort field and a direction, created through DriveSearchParamsBuilder.sort.
 * SearchSortField uses a visitor: each constant overrides accept so that it calls exactly one
 * Visitor method. A consumer implements Visitor<T> to turn a field into its own result instead of
 * switching on the enum.
 */
package de.braretix.drive.business.search;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.model.SortDirection;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Parameters for sorting search results. */
@ParametersAreNonnullByDefault
public class SearchSortParams extends AbstractImmutableEqualsObject
{
	/** The field to sort for. */
	final SearchSortField	_field;
	/** The direction to sort. */
	final SortDirection	_direction;

	@ParametersAreNonnullByDefault
	public enum SearchSortField
	{
		RELEVANCE
		{
			@Override
			public <T> T accept(Visitor<T> visitor)
			{
				return visitor.visitRelevance();
			}
		},
		NAME
		{
			@Override
			public <T> T accept(Visitor<T> visitor)
			{
				// NAME calls visitDocumentName, not a method named after the constant; OWNER and
				// LAST_MODIFIED are mapped the same way.
				return visitor.visitDocumentName();
			}
		},
		OWNER
		{
			@Override
			public <T> T accept(Visitor<T> visitor)
			{
				return visitor.visitDocumentOwner();
			}
		},
		LAST_MODIFIED
		{
			@Override
			public <T> T accept(Visitor<T> visitor)
			{
				return visitor.visitModifyDate();
			}
		},
		SIZE
		{
			@Override
			public <T> T accept(Visitor<T> visitor)
			{
				return visitor.visitSize();
			}
		};

		/**
		 * Because accept is abstract, a new constant does not compile until it overrides it.
		 * Adding a Visitor method forces every implementation to handle that method.
		 */
		@Nonnull
		public abstract <T> T accept(Visitor<T> visitor);

		@ParametersAreNonnullByDefault
		public interface Visitor<T>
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


	/**
	 * Creates sort bean.
	 *
	 * @param field
	 *            the field to sort for, never {@code null}.
	 * @param direction
	 *            the direction to sort for, never {@code null}.
	 */
	SearchSortParams(SearchSortField field, SortDirection direction)
	{
		// The field and the direction go to the superclass in this order, as its value array.
		super(new Object[] { field, direction });

		_field = field;
		_direction = direction;
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).
				   add("field", _field).
				   add("direction", _direction).
				   toString();
	}
}
