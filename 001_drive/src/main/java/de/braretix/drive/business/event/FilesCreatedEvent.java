/*
 * Concrete creation event for files, built from a map of document ids to version ids or from a
 * single pair.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A file was uploaded.
 */
@ParametersAreNonnullByDefault
public class FilesCreatedEvent extends DocumentsCreatedEvent
{
    public FilesCreatedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions)
    {
        super(documentVersions);
    }

    public FilesCreatedEvent(final DocumentId documentId, final DocumentVersionId documentVersionId)
    {
        // ImmutableMap.of builds a one-entry map, and a null id or version id throws
        // NullPointerException.
        this(ImmutableMap.of(documentId, documentVersionId));
    }
}
