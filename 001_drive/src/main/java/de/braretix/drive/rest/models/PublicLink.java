/*
 * A shareable link to a document. It carries its id, the target document id, creator, creation
 * time, an optional expiration time and the URL. Equality and hashing are value-based over all six
 * fields through one shared array.
 */
package de.braretix.drive.rest.models;

import com.google.common.base.Objects;

import de.braretix.drive.common.document.model.DocumentId;

import java.time.Instant;
import java.util.Arrays;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PublicLink {
	private final String _id;

	private final DocumentId _documentId;

	private final Instant _expirationDate;

	private final Person _creator;

	private final Instant _creationDate;

	private final String _url;

	public PublicLink(final String id, final DocumentId documentId, @Nullable final Instant expirationDate, final Person creator, final Instant creationDate, final String url) {
		_id = id;
		_documentId = documentId;
		_expirationDate = expirationDate;
		_creator = creator;
		_creationDate = creationDate;
		_url = url;
	}

	@Nonnull
	public String getId() {
		return _id;
	}

	@Nonnull
	public DocumentId getDocumentId() {
		return _documentId;
	}

	@CheckForNull
	public Instant getExpirationDate() {
		return _expirationDate;
	}

	@Nonnull
	public Person getCreator() {
		return _creator;
	}

	@Nonnull
	public String getUrl() {
		return _url;
	}

	@Nonnull
	public Instant getCreationDate() {
		return _creationDate;
	}

	@Nonnull
	private Object[] getHashObjects() {
		// Contains the nullable expiration date. Arrays.equals treats two nulls as equal, and
		// Arrays.hashCode counts a null element as 0.
		return new Object[] { _id, _documentId, _expirationDate, _creator, _creationDate, _url };
	}

	@Override
	public boolean equals(final Object obj) {
		// Two distinct instances with the same six field values compare equal. instanceof also
		// accepts subclass instances.
		return (obj == this)
				|| (obj != null)
					&& (obj instanceof PublicLink)
					&& Arrays.equals(getHashObjects(), ((PublicLink) obj).getHashObjects());
	}

	@Override
	public int hashCode() {
		// Computed from the same array as equals, so equal links hash alike.
		return Objects.hashCode(getHashObjects());
	}
}
