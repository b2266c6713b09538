/*
 * Abstract base for events that report documents as a map from each document id to a version id.
 * The map goes to the superclass constructor and is kept unchanged for getDocumentVersions; being
 * an ImmutableMap, it holds at most one version per document.
 */
package de.braretix.drive.business.event;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

public abstract class DocumentsChangedEvent extends AbstractImmutableEqualsObject {
  private final ImmutableMap<DocumentId, DocumentVersionId> _documentVersions;

  /**
   * Package-private, so only classes in this package can extend it directly.
   */
  DocumentsChangedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
    super(documentVersions);
    _documentVersions = documentVersions;
  }

  public ImmutableMap<DocumentId, DocumentVersionId> getDocumentVersions() {
    return _documentVersions;
  }

  /**
   * Prints only the map under the runtime class name, e.g.
   * FilesRenamedEvent{documentVersions={...}}, so every subclass shares this output.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("documentVersions", _documentVersions).toString();
  }
}
