/*
 * Mutable builder for a new document_version row. Its package-private underscore fields are bound
 * by name in DocumentVersionMapper.insertDocumentVersion. Setters return the concrete subtype
 * through self(), so chained calls keep the subclass type. newVersionOf prepares a successor of an
 * existing version by copying its document and name and raising the version number.
 */
package de.braretix.drive.persistence.document;

import com.google.common.base.Preconditions;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A version of a document.
 */
public abstract class DocumentVersionCreateModel<D extends DocumentVersionCreateModel<D>> {
  final DocumentVersionId _id;
  DocumentVersionId _changeId;
  DocumentId _documentId;
  /**
   * New models start at version 1 unless setVersion or setNextVersionOf changes it.
   */
  int _version = 1;
  String _name;
  /**
   * A null value here is inserted as NULL into first_published_change_id.
   */
  @Nullable
  DocumentVersionId _firstPublishedChangeId;
  PersonId _owner;
  Instant _changeDate;

  protected DocumentVersionCreateModel(final DocumentVersionId id) {
    _id = id;
  }

  public DocumentVersionId getId() {
    return _id;
  }

  /**
   * Throws NullPointerException if setDocumentId has not been called; getName behaves the same for
   * the name.
   */
  public DocumentId getDocumentId() {
    return Preconditions.checkNotNull(_documentId);
  }

  public String getName() {
    return Preconditions.checkNotNull(_name);
  }

  public D setDocumentId(final DocumentId documentId) {
    _documentId = documentId;
    return self();
  }

  public D setVersion(final int version) {
    _version = version;
    return self();
  }

  /**
   * A business object at version 3 gives this model version 4.
   */
  public D setNextVersionOf(final DocumentVersionBO businessObject) {
    return setVersion(businessObject.getVersion() + 1);
  }

  public int getVersion() {
    return _version;
  }

  public D setChangeId(final DocumentVersionId changeId) {
    _changeId = changeId;
    return self();
  }

  public D setFirstPublishedChangeId(@Nullable final DocumentVersionId firstPublishedChangeId) {
    _firstPublishedChangeId = firstPublishedChangeId;
    return self();
  }

  public D setName(final String name) {
    _name = name;
    return self();
  }

  public D setChangeDate(final Instant changeDate) {
    _changeDate = changeDate;
    return self();
  }

  public D setOwner(PersonId owner) {
    this._owner = owner;
    return self();
  }

  /**
   * Only the document id, name and version are set here; change id, owner, change date and first
   * published change remain for the caller to set.
   */
  protected final D newVersionOf(final DocumentVersionBO businessObject) {
    return setDocumentId(businessObject.getDocumentId())
        .setName(businessObject.getName())
        .setNextVersionOf(businessObject);
  }

  /**
   * Subclasses return this, typed as D, so the fluent setters can chain.
   */
  protected abstract D self();

  /**
   * A version counts as root when its own id equals its change id, the same test that the document
   * query by change ids excludes with change_id != id.
   */
  public boolean isRoot() {
    return Objects.equals(_id, _changeId);
  }
}
