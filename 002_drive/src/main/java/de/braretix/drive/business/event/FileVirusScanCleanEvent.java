/*
 * Event reporting documents whose file passed a virus scan clean, built from one document-version
 * pair or from a whole map.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

public class FileVirusScanCleanEvent extends DocumentsChangedEvent {
  /**
   * ImmutableMap.of turns the pair into a one-entry map and rejects a null id or version id with
   * NullPointerException.
   */
  public FileVirusScanCleanEvent(final DocumentId documentId, final DocumentVersionId documentVersionId) {
    this(ImmutableMap.of(documentId, documentVersionId));
  }

  public FileVirusScanCleanEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
    super(documentVersions);
  }
}
