/*
 * Records that a file document was deleted; it carries only the document id and hands itself to a
 * ChangeTrigger visitor through accept.
 */
package de.braretix.drive.business.change;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DeleteFileTrigger extends AbstractImmutableEqualsObject implements ChangeTrigger
{

    private final DocumentId _documentId;

    public DeleteFileTrigger(final DocumentId documentId)
    {
        super(documentId);
        _documentId = documentId;
    }

    @Nonnull
    public DocumentId getDocumentId()
    {
        return _documentId;
    }

    /**
     * Because this has the static type DeleteFileTrigger, the call resolves to the visitor's
     * overload for this trigger type.
     */
    @Override
    public <T> T accept(final ChangeTrigger.Visitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
