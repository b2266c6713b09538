/*
 * Event for moved documents, created directly through its public constructor from a map of
 * document ID to version ID.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentsMovedEvent extends DocumentsChangedEvent {

    public DocumentsMovedEvent(final ImmutableMap<DocumentId, DocumentVersionId> movedDocuments) {
        super(movedDocuments);
    }

}
