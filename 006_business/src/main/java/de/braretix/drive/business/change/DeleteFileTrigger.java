/*
 * Trigger for the removal of one document. The document id is the only value passed to the
 * superclass constructor and the only state held, and accept routes a visitor to its
 * DeleteFileTrigger overload.
 */
package de.braretix.drive.business.change;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DeleteFileTrigger extends AbstractImmutableEqualsObject
	implements
		ChangeTrigger
{

	public DeleteFileTrigger(DocumentId documentId)
	{
		super(new Object[] { documentId });
		_documentId = documentId;
	}

	private final DocumentId _documentId;

	/**
	 * the deleted file
	 */
	@Nonnull
	public DocumentId getDocumentId()
	{
		return _documentId;
	}

	@Override
	public <T> T accept(Visitor<T> visitor)
	{
		return visitor.visit(this);
	}

}
