package de.braretix.drive.business.change;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

/** A {@link ChangeTrigger} describing a deleted file. */
public class DeleteFileTrigger extends AbstractImmutableEqualsObject implements ChangeTrigger {

    /**
     * The document-Id of the deleted file.
     */
    private final DocumentId _documentId;

    /** Creates a new {@link DeleteFileTrigger} with the given arguments. */
    public DeleteFileTrigger(final DocumentId documentId) {
        // Equality rests on the document id alone, so two delete triggers for the same document
        // are equal.
        super(documentId);
        _documentId = documentId;
    }

    /**
     * The document that was deleted; this is the only data this trigger carries.
     */
    public DocumentId getDocumentId() {
        return _documentId;
    }

    @Override
    public <T> T accept(final Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
