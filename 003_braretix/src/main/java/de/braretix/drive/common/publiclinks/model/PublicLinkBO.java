/*
 * Immutable value object describing a public link to a document: its id, target document, creator,
 * creation and expiry instants and an optional password. The constructor normalises the password,
 * and equals and hashCode both compare the same ordered array of all six fields. toString masks
 * the password so it never appears in log output.
 */
package de.braretix.drive.common.publiclinks.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Arrays;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PublicLinkBO {

  private final String _id;

  private final DocumentId _documentId;

  private final Instant _expirationDate;

  private final PersonId _creator;

  private final Instant _creationDate;

  private final String _password;

  public PublicLinkBO(final String id,
      final DocumentId documentId, final Instant expirationDate,
      final PersonId creator,
      final Instant creationDate,
      @Nullable final String password) {
    super();
    _id = id;
    _documentId = documentId;
    _expirationDate = expirationDate;
    _creator = creator;
    _creationDate = creationDate;
    // An empty password is stored as null, so getPassword returns null for both cases and two
    // links differing only by "" versus null are equal.
    _password = Strings.emptyToNull(password);
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Nonnull
  public DocumentId getDocumentId() {
    return _documentId;
  }

  @Nonnull
  public Instant getExpirationDate() {
    return _expirationDate;
  }

  @Nonnull
  public PersonId getCreator() {
    return _creator;
  }

  @Nonnull
  public Instant getCreationDate() {
    return _creationDate;
  }

  @CheckForNull
  public String getPassword() {
    return _password;
  }

  @Nonnull
  private Object[] getHashObjects() {
    // equals and hashCode both read this array, so any new field must be added here to keep them
    // consistent.
    return new Object[] { _id, _documentId, _expirationDate, _creator,
        _creationDate, _password };
  }

  @Override
  public boolean equals(final Object obj) {
    // The instanceof check lets a subclass instance compare equal when its six fields match.
    return obj == this || (obj instanceof PublicLinkBO
        && Arrays.equals(getHashObjects(), ((PublicLinkBO) obj).getHashObjects()));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getHashObjects());
  }

  @Override
  public String toString() {
    // The password shows as "****" when set and as null otherwise.
    return MoreObjects.toStringHelper(this)
        .add("id", _id)
        .add("documentId", _documentId)
        .add("expirationDate", _expirationDate)
        .add("creator", _creator)
        .add("creationDate", _creationDate)
        .add("password", _password == null ? null : "****")
        .toString();
  }
}
