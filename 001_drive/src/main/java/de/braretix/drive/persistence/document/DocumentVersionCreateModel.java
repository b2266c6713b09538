/*
 * Fluent builder base for the values of a document version to be created. Each setter stores one
 * field and returns self(), typed as the subclass parameter D, so chained calls keep the concrete
 * type. The id is fixed at construction and the version number starts at 1; document id and name
 * have to be set before their getters run, which otherwise throw NullPointerException via
 * Preconditions.checkNotNull. newVersionOf fills document id, name and a version one above an
 * existing version.
 */
package de.braretix.drive.persistence.document;

import com.google.common.base.Preconditions;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class DocumentVersionCreateModel<D extends DocumentVersionCreateModel<D>> {

  final DocumentVersionId _id;

  /**
   * Fields without getters are package-private so code in this package can read them directly.
   */
  DocumentVersionId _changeId;

  DocumentId _documentId;

  int _version = 1;

  String _name;

  DocumentVersionId _firstPublishedChangeId;

  PersonId _owner;

  Instant _changeDate;

  protected DocumentVersionCreateModel(final DocumentVersionId id) {
    super();
    _id = id;
  }

  @Nonnull
  public DocumentVersionId getId() {
    return _id;
  }

  @Nonnull
  public DocumentId getDocumentId() {
    return Preconditions.checkNotNull(_documentId);
  }

  @Nonnull
  public String getName() {
    return Preconditions.checkNotNull(_name);
  }

  @Nonnull
  public D setDocumentId(final DocumentId documentId) {
    _documentId = documentId;
    return self();
  }

  @Nonnull
  public D setVersion(final int version) {
    _version = version;
    return self();
  }

  @Nonnull
  public D setNextVersionOf(final DocumentVersionBO businessObject) {
    // A business object at version 4 gives this model version 5.
    return setVersion(businessObject.getVersion() + 1);
  }

  public int getVersion() {
    return _version;
  }

  @Nonnull
  public D setChangeId(final DocumentVersionId changeId) {
    _changeId = changeId;
    return self();
  }

  @Nonnull
  public D setFirstPublishedChangeId(@Nullable final DocumentVersionId firstPublishedChangeId) {
    _firstPublishedChangeId = firstPublishedChangeId;
    return self();
  }

  @Nonnull
  public D setName(final String name) {
    _name = name;
    return self();
  }

  @Nonnull
  public D setChangeDate(final Instant changeDate) {
    _changeDate = changeDate;
    return self();
  }

  @Nonnull
  public D setOwner(final PersonId owner) {
    _owner = owner;
    return self();
  }

  @Nonnull
  protected final D newVersionOf(final DocumentVersionBO businessObject) {
    return setDocumentId(businessObject.getDocumentId())
        .setName(businessObject.getName())
        .setNextVersionOf(businessObject);
  }

  @Nonnull
  protected abstract D self();

  /**
   * A version is a root version when its id equals the id of its change.
   */
  public boolean isRoot() {
    // Objects.equals is null-safe, so an unset change id compared with a set id gives false rather
    // than throwing.
    return Objects.equals(_id, _changeId);
  }

}
