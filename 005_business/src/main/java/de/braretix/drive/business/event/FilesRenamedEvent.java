/*
 * Rename event for files. Through DocumentsRenamedEvent it is also a NewDocumentVersionEvent
 * carrying the renamed documents' version IDs.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FilesRenamedEvent extends DocumentsRenamedEvent {

    public FilesRenamedEvent(final DocumentId documentId, final DocumentVersionId documentVersionId) {
        // Wraps one pair in a one-entry ImmutableMap, which throws a NullPointerException on a
        // null ID.
        this(ImmutableMap.of(documentId, documentVersionId));
    }

    public FilesRenamedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
        super(documentVersions);
    }

}
