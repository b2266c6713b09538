package de.braretix.drive.business.migrationwiki.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;

/**
 * Service zum Ändern des Document-Baums von Dokumenten für Migrationen.
 */
interface BaseWikiMigrationDocumentTreeModificationService {

	/**
	 * @param document id of the root of the tree to copy to the new parent
	 * @param newParent newParent to copy the document to
	 * @return the id of the copied document
	 */
	DocumentId copyToNewRoot(DocumentId document, DocumentId newParent);

	/**
	 * @param document id of the document to delete
	 * @param performedBy person who performed the change
	 * @return the new version id of the document after the modification
	 */
	DocumentVersionId deleteDocument(DocumentId document, PersonId performedBy);
}
