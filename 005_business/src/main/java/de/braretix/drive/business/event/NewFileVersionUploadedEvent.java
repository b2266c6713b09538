/*
 * Event that carries a map from document ids to newly uploaded version ids, built from a ready map
 * or from one pair; the class adds no state of its own to NewDocumentVersionEvent.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NewFileVersionUploadedEvent extends NewDocumentVersionEvent {
    public NewFileVersionUploadedEvent(ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
        super(documentVersions);
    }

    /**
     * Single-pair form; ImmutableMap.of throws on a null id or version id.
     */
    public NewFileVersionUploadedEvent(DocumentId documentId, DocumentVersionId documentVersionId) {
        this(ImmutableMap.of(documentId, documentVersionId));
    }
}
