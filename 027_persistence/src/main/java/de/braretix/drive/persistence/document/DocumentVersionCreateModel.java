/*
 * Abstract self-typed builder for a new document version. Subclasses pass their own type as D and
 * implement self(), so every setter returns the concrete builder for chaining. The id is fixed at
 * construction, and other fields start unset except the version number, which defaults to 1.
 * newVersionOf copies the document id and name from an existing version and sets the number one
 * past it.
 */
package de.braretix.drive.persistence.document;

import com.google.common.base.Preconditions;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public abstract class DocumentVersionCreateModel<D extends DocumentVersionCreateModel<D>> {

  final DocumentVersionId _id;

  DocumentVersionId _changeId;

  DocumentId _documentId;

  int _version = 1;

  String _name;

  DocumentVersionId _firstPublishedChangeId;

  PersonId _owner;

  DateTime _changeDate;

  protected DocumentVersionCreateModel(DocumentVersionId id) {
    _id = id;
  }

  @Nonnull
  public DocumentVersionId getId() {
    return _id;
  }

  @Nonnull
  public DocumentId getDocumentId() {
    // Throws NullPointerException if setDocumentId has not been called; getName behaves the same
    // way for setName.
    return Preconditions.checkNotNull(_documentId);
  }

  @Nonnull
  public String getName() {
    return Preconditions.checkNotNull(_name);
  }

  @Nonnull
  public D setDocumentId(DocumentId documentId) {
    _documentId = documentId;
    return self();
  }

  @Nonnull
  public D setVersion(int newVersion) {
    _version = newVersion;
    return self();
  }

  /**
   * Example: a version numbered 4 sets this builder to 5.
   */
  @Nonnull
  public D setNextVersionOf(DocumentVersionBO doc) {
    return setVersion(doc.getVersion() + 1);
  }

  public int getVersion() {
    return _version;
  }

  @Nonnull
  public D setChangeId(DocumentVersionId changeId) {
    _changeId = changeId;
    return self();
  }

  @Nonnull
  public D setFirstPublishedChangeId(@Nullable DocumentVersionId firstChange) {
    _firstPublishedChangeId = firstChange;
    return self();
  }

  @Nonnull
  public D setName(String newName) {
    _name = newName;
    return self();
  }

  @Nonnull
  public D setChangeDate(DateTime newDate) {
    _changeDate = newDate;
    return self();
  }

  @Nonnull
  public D setOwner(PersonId newOwner) {
    _owner = newOwner;
    return self();
  }

  /**
   * Owner, change id, change date and first published change are not touched here; callers set
   * them separately.
   */
  @Nonnull
  protected final D newVersionOf(DocumentVersionBO businessObject) {
    return setDocumentId(businessObject.getDocumentId())
        .setName(businessObject.getName())
        .setNextVersionOf(businessObject);
  }

  @Nonnull
  protected abstract D self();

  /**
   * True when this version's change id equals its own id, so the version is its own change; false
   * while setChangeId has not been called, because the id itself is non-null.
   */
  public boolean isRoot() {
    return Objects.equals(_id, _changeId);
  }
}
