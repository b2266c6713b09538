/*
 * Abstract base for one version of a document, holding its ids, version number, name, owner,
 * change date, owning item and the change that first made it public. Subclasses supply the
 * two-function accept; the final visitor accept routes to it by passing the visitor's two visit
 * overloads as method references. Being public and being a root are derived from stored ids, not
 * stored flags. The static functions map versions to their owner or document id for use wherever a
 * Guava Function is expected.
 */
package de.braretix.drive.common.document.model;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class DocumentVersionBO implements DocumentListEntryBO {

  public static final Function<DocumentVersionBO, PersonId> GET_OWNER = new NullPermeableFunction<>() {
    @Override
    protected PersonId applySafe(DocumentVersionBO input) {
      return input.getOwner();
    }
  };

  public static final Function<DocumentVersionBO, DocumentId> GET_DOCUMENT_ID = new NullPermeableFunction<>() {
    @Override
    protected DocumentId applySafe(DocumentVersionBO input) {
      return input.getDocumentId();
    }
  };

  public static final int FIRST_VERSION = 1;

  private final DocumentVersionId _id;
  private final DocumentId _documentId;
  private final int _version;
  private final String _name;
  private final DocumentVersionId _changeId;
  private final Instant _changeDate;
  private final PersonId _owner;
  private final ItemId _itemId;
  private final DocumentVersionId _firstPublicChange;

  public DocumentVersionBO(DocumentVersionId id,
                           DocumentId documentId,
                           int version,
                           String name,
                           DocumentVersionId changeId,
                           PersonId owner,
                           Instant changeDate,
                           ItemId item,
                           @Nullable DocumentVersionId firstPublicChange) {
    _id = id;
    _documentId = documentId;
    _version = version;
    _name = name;
    _changeId = changeId;
    _owner = owner;
    _changeDate = changeDate;
    _itemId = item;
    _firstPublicChange = firstPublicChange;
  }

  @Nonnull
  public DocumentVersionId getId() {
    return _id;
  }

  @Nonnull
  public DocumentId getDocumentId() {
    return _documentId;
  }

  public int getVersion() {
    return _version;
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  @Nonnull
  public PersonId getOwner() {
    return _owner;
  }

  @Nonnull
  public Instant getChangeDate() {
    return _changeDate;
  }

  /**
   * Returns the id of the change of this document version (not the item ids). If the document version was directly
   * created by an item, then this will be the document version id itself.
   */
  @Nonnull
  public DocumentVersionId getChangeId() {
    return _changeId;
  }

  /**
   * Returns the id of the change that put this document version into the public (even if the change itself does not
   * show a central version). If it returns null, this document is not public.
   */
  @CheckForNull
  public DocumentVersionId getFirstPublicChange() {
    return _firstPublicChange;
  }

  public boolean isPublic() {
    return getFirstPublicChange() != null;
  }

  @Nonnull
  public ItemId getItemId() {
    return _itemId;
  }

  public boolean isRoot() {
    // Compares the two ids with their equals method: a version with id A and change id A is a
    // root, while the same version with change id B is not.
    return Objects.equals(_changeId, _id);
  }

  @Nonnull
  public final <R> R accept(DocumentVersionBO.Visitor<R> visitor) {
    // A null visitor fails here with NullPointerException.
    Objects.requireNonNull(visitor);
    // Each method reference binds to the visit overload that matches its target Function type:
    // FileVersionBO for the first argument and FolderVersionBO for the second.
    return accept(visitor::visit, visitor::visit);
  }

  /**
   * Each subclass chooses which of the two functions to apply and returns that function's result.
   */
  @Nonnull
  public abstract <R> R accept(Function<FileVersionBO, R> fileFunction, Function<FolderVersionBO, R> folderFunction);

  @Override
  public String toString() {
    // Built through toStringHelper, so fields that a subclass adds there appear in the output.
    return toStringHelper()
        .toString();
  }

  @Nonnull
  protected MoreObjects.ToStringHelper toStringHelper() {
    // Protected and returning the helper before rendering, so subclasses can add their own fields
    // and then call toString.
    return MoreObjects.toStringHelper(this)
        .add("id", _id)
        .add("documentId", _documentId)
        .add("version", _version)
        .add("name", _name)
        .add("changeDate", _changeDate)
        .add("owner", _owner)
        .add("changeId", _changeId)
        .add("itemId", _itemId)
        .add("firstPublicChange", _firstPublicChange);
  }

  @ParametersAreNonnullByDefault
  public interface Visitor<R> {
    @Nonnull
    R visit(FileVersionBO file);

    @Nonnull
    R visit(FolderVersionBO folder);
  }
}
