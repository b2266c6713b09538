package de.braretix.drive.business.migrationwiki.document;

/**
 * Service zum Ändern des Document-Baums von Dokumenten für Migrationen.
 */
public interface WikiMigrationDocumentTreeModificationService extends BaseWikiMigrationDocumentTreeModificationService {
}
