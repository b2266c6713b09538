/*
 * Creation event for folders that extends DocumentsChangedEvent directly, so an instanceof check
 * against DocumentsCreatedEvent does not match it.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FoldersCreatedEvent extends DocumentsChangedEvent
{
    public FoldersCreatedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions)
    {
        super(documentVersions);
    }

    public FoldersCreatedEvent(final DocumentId folderId, final DocumentVersionId folderVersionId)
    {
        // Wraps the single folder id and version id in a one-entry map, and null for either
        // throws.
        this(ImmutableMap.of(folderId, folderVersionId));
    }
}
