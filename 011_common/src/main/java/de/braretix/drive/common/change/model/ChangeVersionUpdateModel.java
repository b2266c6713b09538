/*
 * Immutable set of values to write onto a change, identified by its document version id and
 * created through the nested builder. The builder starts with only the change id, and every other
 * field is null. Each setter replaces one value and returns the builder for chaining, and build
 * copies the current values into a new model. Unlike ChangeBO, empty strings are kept as they are,
 * not turned into null.
 */
package de.braretix.drive.common.change.model;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * Model for the updates to the version of the change (and possibly the
 * document).
 */
@ParametersAreNonnullByDefault
public final class ChangeVersionUpdateModel {

	private final DocumentVersionId _changeId;

	private final DateTime _firstPublishedDate;

	private final DateTime _expirationDate;

	private final String _firstPublishedVersion;

	private final String _firstVersion;

	/**
	 * Copies every builder field at construction, so later setter calls do not alter models
	 * already built, and one builder can produce several models.
	 */
	private ChangeVersionUpdateModel(final ChangeVersionUpdateModelBuilder builder) {
		_changeId = builder._changeId;
		_firstPublishedDate = builder._firstPublishedDate;
		_firstPublishedVersion = builder._firstPublishedVersion;
		_firstVersion = builder._firstVersion;
		_expirationDate = builder._expirationDate;
	}

	@Nonnull
	public static ChangeVersionUpdateModelBuilder builder(final DocumentVersionId changeId) {
		return new ChangeVersionUpdateModelBuilder(changeId);
	}

	@Nonnull
	public DocumentVersionId getChangeId() {
		return _changeId;
	}

	@CheckForNull
	public DateTime getFirstPublishedDate() {
		return _firstPublishedDate;
	}

	@CheckForNull
	public String getFirstPublishedVersion() {
		return _firstPublishedVersion;
	}

	@CheckForNull
	public String getFirstVersion() {
		return _firstVersion;
	}

	@CheckForNull
	public DateTime getExpirationDate() {
		return _expirationDate;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("changeId", _changeId)
				.add("firstPublishedDate", _firstPublishedDate)
				.add("firstPublishedVersion", _firstPublishedVersion)
				.add("firstVersion", _firstVersion)
				.add("expirationDate", _expirationDate)
				.toString();
	}

	@ParametersAreNonnullByDefault
	public static final class ChangeVersionUpdateModelBuilder {

		/**
		 * Final, unlike the other builder fields, which stay null unless set.
		 */
		private final DocumentVersionId _changeId;

		private DateTime _firstPublishedDate = null;

		private String _firstPublishedVersion = null;

		private String _firstVersion = null;

		private DateTime _expirationDate = null;

		private ChangeVersionUpdateModelBuilder(final DocumentVersionId changeId) {
			_changeId = changeId;
		}

		/**
		 * Passing null clears a value set earlier, so the built model reports it as absent; the
		 * other setters behave the same way.
		 */
		@Nonnull
		public ChangeVersionUpdateModelBuilder setFirstPublishedDate(@Nullable final DateTime firstPublishedDate) {
			_firstPublishedDate = firstPublishedDate;
			return this;
		}

		@Nonnull
		public ChangeVersionUpdateModelBuilder setFirstVersion(@Nullable final String firstVersion) {
			_firstVersion = firstVersion;
			return this;
		}

		@Nonnull
		public ChangeVersionUpdateModelBuilder setExpirationDate(@Nullable final DateTime expirationDate) {
			_expirationDate = expirationDate;
			return this;
		}

		@Nonnull
		public ChangeVersionUpdateModelBuilder setFirstPublishedVersion(
				@Nullable final String firstPublishedVersion) {
			_firstPublishedVersion = firstPublishedVersion;
			return this;
		}

		@Nonnull
		public ChangeVersionUpdateModel build() {
			// Each call returns a new model that reflects the builder's values at that moment.
			return new ChangeVersionUpdateModel(this);
		}
	}
}
