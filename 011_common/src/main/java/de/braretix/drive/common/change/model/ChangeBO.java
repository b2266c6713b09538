/*
 * Read model of one change: a folder's document version, the item it belongs to, an integer
 * version, and optional first-version and publication data. Instances are plain holders with no
 * setters. VERSION_COMPARATOR orders them by version, and GET_ITEM_ID extracts item ids for Guava
 * transformations.
 */
package de.braretix.drive.common.change.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Comparator;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class ChangeBO {

	/**
	 * Orders by ascending version, so version 1 sorts before version 3; equal versions compare as
	 * equal.
	 */
	public static final Comparator<ChangeBO> VERSION_COMPARATOR = Comparator.comparingInt(ChangeBO::getVersion);

	/**
	 * applySafe only reads the item id; handling of null input is left to NullPermeableFunction.
	 */
	public static final Function<ChangeBO, ItemId> GET_ITEM_ID = new NullPermeableFunction<ChangeBO, ItemId>() {

		@Override
		protected ItemId applySafe(final ChangeBO input) {
			return input.getItemId();
		}
	};

	public static final int FIRST_VERSION = 1;

	private final DocumentVersionId _folderVersionId;

	private final ItemId _itemId;

	private final int _version;

	private final String _firstVersion;

	private final String _firstPublishedVersion;

	private final DateTime _firstPublishedDate;

	private final DateTime _expirationDate;

	@VisibleForTesting
	public ChangeBO(
			final DocumentVersionId folderVersionId,
			final ItemId itemId,
			final int version,
			@Nullable final String firstVersion,
			@Nullable final String firstPublishedVersion,
			@Nullable final DateTime firstPublishedDate,
			@Nullable final DateTime expirationDate) {
		_folderVersionId = folderVersionId;
		_itemId = itemId;
		_version = version;
		// Empty strings are stored as null, so these two getters never return an empty string;
		// passing "" gives null. The dates are kept exactly as given.
		_firstVersion = Strings.emptyToNull(firstVersion);
		_firstPublishedVersion = Strings.emptyToNull(firstPublishedVersion);
		_firstPublishedDate = firstPublishedDate;
		_expirationDate = expirationDate;
	}

	/**
	 * getId and getDocumentVersionId return the same folder version id.
	 */
	@Nonnull
	public DocumentVersionId getId() {
		return _folderVersionId;
	}

	@Nonnull
	public DocumentVersionId getDocumentVersionId() {
		return _folderVersionId;
	}

	@Nonnull
	public ItemId getItemId() {
		return _itemId;
	}

	public int getVersion() {
		return _version;
	}

	@CheckForNull
	public String getFirstVersion() {
		return _firstVersion;
	}

	@CheckForNull
	public String getFirstPublishedVersion() {
		return _firstPublishedVersion;
	}

	@CheckForNull
	public DateTime getFirstPublishedDate() {
		return _firstPublishedDate;
	}

	@CheckForNull
	public DateTime getExpirationDate() {
		return _expirationDate;
	}

	/**
	 * A change is public exactly when a first-published date is set. The version strings and
	 * expiration date play no part, so a change with a first published version but no date is not
	 * public.
	 */
	public boolean isPublic() {
		return getFirstPublishedDate() != null;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("folderVersionId", _folderVersionId)
				.add("itemId", _itemId)
				.add("version", _version)
				.add("firstVersion", _firstVersion)
				.add("firstPublishedVersion", _firstPublishedVersion)
				.add("firstPublishedDate", _firstPublishedDate)
				.add("expirationDate", _expirationDate)
				.toString();
	}
}
