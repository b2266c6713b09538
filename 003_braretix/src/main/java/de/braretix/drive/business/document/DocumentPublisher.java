/*
 * Declares how document versions, deletions and whole items are announced under a set of publicity
 * levels. The two shorter item methods build on the three-argument publishItems, and CHUNK_SIZE
 * sets how many items each batch of publishAllItems covers.
 */
package de.braretix.drive.business.document;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentPublisher {

	void publishDocument(final DocumentVersionBO doc,
			Set<DocumentPublicity> publicity);

	void deleteDocument(DocumentId documentId,
			Set<DocumentPublicity> publicity);

	void publishItems(Set<ItemId> itemIds, Map<ItemId, ChangeBO> changes,
			Set<DocumentPublicity> publicity);

	void publishItems(Set<ItemId> itemIds);

	int CHUNK_SIZE = 10;

	void publishAllItems();
}
