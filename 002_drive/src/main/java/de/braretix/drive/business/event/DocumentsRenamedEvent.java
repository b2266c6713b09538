/*
 * Abstract base for rename events; because it extends NewDocumentVersionEvent, every file or
 * folder rename is typed both as a new document version and as a document change.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

public abstract class DocumentsRenamedEvent extends NewDocumentVersionEvent {
  DocumentsRenamedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
    super(documentVersions);
  }

}
