/*
 * Concrete new-version event for uploaded files, taking a map of document ids to their new version
 * ids or a single pair.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A file was updated.
 */
@ParametersAreNonnullByDefault
public class NewFileVersionUploadedEvent extends NewDocumentVersionEvent
{
    public NewFileVersionUploadedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions)
    {
        super(documentVersions);
    }

    public NewFileVersionUploadedEvent(final DocumentId documentId, final DocumentVersionId documentVersionId)
    {
        // The single-pair form builds a one-entry map, and a null id or version id throws.
        this(ImmutableMap.of(documentId, documentVersionId));
    }
}
