/*
 * Abstract deletion event shared by FilesDeletedEvent and FoldersDeletedEvent, so an instanceof
 * check on this type covers both.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class DocumentsDeletedEvent extends DocumentsChangedEvent {

    DocumentsDeletedEvent(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
        super(documentVersions);
    }
}
