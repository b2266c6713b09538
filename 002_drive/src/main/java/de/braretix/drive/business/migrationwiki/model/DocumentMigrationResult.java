/*
 * Holds the outcome of migrating one document: the original document's id, the id of its copy and
 * the item it now sits under; all three are set once in the constructor.
 */
package de.braretix.drive.business.migrationwiki.model;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;

public class DocumentMigrationResult {

	private final DocumentId _originalDocument;

	private final DocumentId _copiedDocument;

	private final ItemId _newParent;

	public DocumentMigrationResult(final DocumentId originalDocument, final DocumentId copiedDocument, final ItemId newParent) {
		_originalDocument = originalDocument;
		_copiedDocument = copiedDocument;
		_newParent = newParent;
	}

	public DocumentId getOriginalDocument() {
		return _originalDocument;
	}

	public DocumentId getCopiedDocument() {
		return _copiedDocument;
	}

	public ItemId getNewParent() {
		return _newParent;
	}

	/**
	 * Built from the original document's search id, not from the copy's.
	 */
	public String getKafkaKey() {
		return _originalDocument.toSearchId();
	}
}
