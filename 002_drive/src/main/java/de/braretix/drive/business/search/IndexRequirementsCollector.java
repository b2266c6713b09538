/*
 * Declares requests for the data an indexing pass needs: a change by version id, the role
 * visibilities of an item for an action, a document, and an item.
 */
package de.braretix.drive.business.search;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import org.jspecify.annotations.Nullable;

public interface IndexRequirementsCollector
{
	/**
	 * Accepts null, matching IndexerData.getChange, which also takes a nullable id.
	 */
	public void requestGetChange(@Nullable DocumentVersionId versionId);

	void requestGetVisibilities(
		ItemId itemId,
		final StaticAction action);

	public void requestGetDocument(DocumentId documentId);

	public void requestGetItem(ItemId itemId);
}
