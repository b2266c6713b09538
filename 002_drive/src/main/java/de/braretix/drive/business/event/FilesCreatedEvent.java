/*
 * Creation event for files, built from a ready map, a single pair, or a collection of file version
 * objects reduced to document id and version id.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;

import java.util.Collection;

public class FilesCreatedEvent extends DocumentsCreatedEvent {
  public FilesCreatedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
    super(documentVersions);
  }

  public FilesCreatedEvent(final Collection<FileVersionBO> fileVersions) {
    // Each FileVersionBO gives its document id as key and its own id as value; two versions of the
    // same document make toImmutableMap throw IllegalArgumentException for the duplicate key, and
    // an empty collection yields an empty map.
    this(fileVersions.stream().collect(ImmutableMap.toImmutableMap(DocumentVersionBO::getDocumentId, DocumentVersionBO::getId)));
  }

  public FilesCreatedEvent(final DocumentId documentId, final DocumentVersionId documentVersionId) {
    this(ImmutableMap.of(documentId, documentVersionId));
  }
}
