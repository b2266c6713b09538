/*
 * Deletion event for files, built from a version map or from one document and version pair. It is
 * a DocumentsDeletedEvent.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FilesDeletedEvent extends DocumentsDeletedEvent {

    public FilesDeletedEvent(final DocumentId documentId, final DocumentVersionId documentVersionId) {
        // The single pair becomes a one-entry map, and ImmutableMap.of throws on a null ID.
        this(ImmutableMap.of(documentId, documentVersionId));
    }

    public FilesDeletedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
        super(documentVersions);
    }
}
