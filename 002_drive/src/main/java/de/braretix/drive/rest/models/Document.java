/*
 * Holds the fields that files and folders share in REST responses: identity, version, owner,
 * modification time, the caller's allowed actions, parent folder and public-link flag. File and
 * Folder pass every value to the package-private constructor, and each value is final after that.
 * The OpenAPI schema annotations on the getters mark which properties the API contract requires.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

@Schema
public abstract class Document implements DocumentListEntry {
  private final DocumentId _id;
  private final String _name;
  private final Person _owner;
  private final Instant _lastModified;
  private final DocumentVersionId _versionId;
  /**
   * A plain number kept beside the typed _versionId. Both come from separate constructor
   * arguments, and nothing here relates one to the other.
   */
  private final int _version;
  private final ImmutableSet<StaticAction> _allowedActions;
  /**
   * Null stands for no parent; the getter's schema describes that case as a root folder.
   */
  private final @Nullable DocumentId _parentFolderId;

  private final boolean _publicLinksAvailable;

  /**
   * Package-private, so only subclasses in this package can call it. The action set is stored as
   * given, and because it is a Guava ImmutableSet it cannot change afterwards.
   */
  Document(
      final DocumentId id,
      final DocumentVersionId versionId,
      final String name,
      final Person owner,
      final Instant lastModified,
      final int version,
      final ImmutableSet<StaticAction> allowedActions,
      final @Nullable DocumentId parentFolderId,
      final boolean publicLinksAvailable) {
    _id = id;
    _versionId = versionId;
    _name = name;
    _owner = owner;
    _lastModified = lastModified;
    _version = version;
    _allowedActions = allowedActions;
    _parentFolderId = parentFolderId;
    _publicLinksAvailable = publicLinksAvailable;
  }

  @Override
  @Schema(required = true)
  public DocumentId getId() {
    return _id;
  }

  @Override
  @Schema(required = true)
  public DocumentVersionId getVersionId() {
    return _versionId;
  }

  @Override
  @Schema(required = true)
  public String getName() {
    return _name;
  }

  @Override
  @Schema(required = true)
  public Person getOwner() {
    return _owner;
  }

  @Override
  @Schema(description = "The date of the last modification of this document", required = true)
  public Instant getLastModified() {
    return _lastModified;
  }

  public int getVersion() {
    return _version;
  }

  @Override
  @Schema(description = "the set of allowed actions", required = true)
  public ImmutableSet<StaticAction> getAllowedActions() {
    return _allowedActions;
  }

  @Nullable
  @Override
  @Schema(
      description =
          "the id of the parent folder of the document, null for root folders",
      required = false)
  public DocumentId getParentFolderId() {
    return _parentFolderId;
  }

  @Override
  @Schema(description = "whether there are public links for this document set.")
  public boolean isPublicLinksAvailable() {
    return _publicLinksAvailable;
  }
}
