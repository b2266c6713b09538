package de.braretix.drive.business.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.StorageId;

/**
 * Publishes the stored content of a document for content indexing.
 */
public interface SearchIndexPublisher
{
	/**
	 * Takes the file size together with the storage id.
	 */
	void publishIndexContent(
		DocumentId documentId,
		final StorageId storageId,
		final long fileSize);
}
