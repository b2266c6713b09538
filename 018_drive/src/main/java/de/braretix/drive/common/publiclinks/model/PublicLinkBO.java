/*
 * Immutable description of a public link to a document: link id, target document, creator, tenant,
 * creation and expiry times, and an optional password. Equality and hash compare one fixed field
 * list that leaves out the tenant id. An empty password is stored as null, so "no password" has a
 * single representation in comparisons.
 */
package de.braretix.drive.common.publiclinks.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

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
  private final TenantId _tenantId;
  private final Instant _creationDate;
  private final String _password;

  public PublicLinkBO(String id,
                      DocumentId documentId,
                      Instant expirationDate,
                      PersonId creator,
                      TenantId tenantId,
                      Instant creationDate,
                      @Nullable String password) {
    _id = id;
    _documentId = documentId;
    _expirationDate = expirationDate;
    _creator = creator;
    _tenantId = tenantId;
    _creationDate = creationDate;
    // emptyToNull maps "" to null, so getPassword returns either null or a non-empty string.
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
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Nonnull
  private Object[] getHashObjects() {
    // Builds a new array on each call, holding the fields compared by equals and hashCode. The
    // tenant id is not among them, so two links that differ only by tenant are equal.
    return new Object[] { _id, _documentId, _expirationDate, _creator, _creationDate, _password };
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || ((obj instanceof PublicLinkBO) && Arrays.equals(
        getHashObjects(),
        ((PublicLinkBO) obj).getHashObjects()));
  }

  @Override
  public int hashCode() {
    // The array is passed as the varargs parameter, so this hashes its elements, which agrees with
    // the Arrays.equals used in equals.
    return Objects.hashCode(getHashObjects());
  }

  @Override
  public String toString() {
    // the password itself is masked so it never ends up in logs
    return MoreObjects.toStringHelper(this).add("id", _id)
                      .add("documentId", _documentId)
                      .add("tenantId", _tenantId)
                      .add("expirationDate", _expirationDate)
                      .add("creator", _creator)
                      .add("creationDate", _creationDate)
                      .add("password", _password == null ? null : "****")
                      .toString();
  }

}
