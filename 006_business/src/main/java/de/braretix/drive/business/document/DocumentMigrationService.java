package de.braretix.drive.business.document;

import com.google.common.base.Optional;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods needed on top of {@link BaseDocumentTreeModificationService} by the
 * migration system.
 * 
 */
@ParametersAreNonnullByDefault
public interface DocumentMigrationService {
    /**
     * Interface fields are implicitly static and final. The logger name is the migration purpose
     * constant, so renaming that constant also renames this log category.
     */
    Logger MIGRATION_LOG =
            LoggerFactory.getLogger(BaseDocumentTreeModificationService.DOCUMENT_TO_DRIVE_MIGRATION_PURPOSE);

    /**
     * Adds new files from the migration system.
     * 
     * @param migration
     *                               the new files to add.
     * @param afterCommit
     *                               receives runnables to run after the DB
     *                               commit.
     */
    void addFilesFromMigration(Iterable<MigrationFile> migration, Consumer<Runnable> afterCommit);

    /**
     * Updates the metadata of files from the migration.
     * 
     * @param metadata
     *                     the metadata from migration.
     * @return the number of updated files.
     */
    int updateMetadata(Iterable<MigrationMetadata> metadata);

    /**
     * @return whether migration is possible.
     */
    boolean migrationPossible();

    /**
     * Data holder for a file for migration transfer.
     *
     */
    @ParametersAreNonnullByDefault
    public static class MigrationFile {
        /**
         * Public final fields without getters; each is assigned once in the constructor.
         */
        public final DocumentId _documentId;
        public final DocumentVersionId _documentVersionId;
        public final ItemId _parentId;
        public final int _version;
        public final String _fileName;
        public final String _storageServerPath;
        public final DateTime _uploadedAt;
        public final PersonId _owner;
        public final String _mimeType;
        public final long _fileSize;
        public final PreviewId _previewId;
        public final String _originId;
        /**
         * The only field allowed to be null, as marked on the constructor parameter.
         */
        public final ItemId _grandmaItemId;
        /**
         * Guava Optional, not java.util.Optional; absent when this version was not restored.
         */
        public final Optional<DocumentVersionId> _restoreFromVersionId;

        /**
         * @param restoredFrom
         *                               the version this version has been
         *                               restored from, if it was restored.
         */
        public MigrationFile(DocumentId documentId,
                DocumentVersionId documentVersionId,
                ItemId parentId,
                int version,
                String fileName,
                String storageServerPath,
                DateTime uploadedAt,
                PersonId owner,
                String mimeType,
                long fileSize,
                PreviewId previewId,
                String originId,
                @Nullable ItemId grandmaItemId,
                Optional<DocumentVersionId> restoredFrom) {
            _documentId = documentId;
            _documentVersionId = documentVersionId;
            _parentId = parentId;
            _version = version;
            _fileName = fileName;
            _storageServerPath = storageServerPath;
            _uploadedAt = uploadedAt;
            _owner = owner;
            _mimeType = mimeType;
            _fileSize = fileSize;
            _previewId = previewId;
            _originId = originId;
            _grandmaItemId = grandmaItemId;
            // The constructor parameter restoredFrom is stored here under the name
            // _restoreFromVersionId.
            _restoreFromVersionId = restoredFrom;
        }

    }

    /**
     * Data holder for metadata for migration transfer.
     *
     */
    @ParametersAreNonnullByDefault
    public static class MigrationMetadata {
        /**
         * All four values are non-null under the class annotation, so a missing description or
         * keyword list cannot be passed as null.
         */
        public final DocumentId _documentId;
        public final String _description;
        public final String _keywords;
        public final ItemId _parentId;

        public MigrationMetadata(DocumentId documentId, String description, String keywords, ItemId parentId) {
            _documentId = documentId;
            _description = description;
            _keywords = keywords;
            _parentId = parentId;
        }
    }
}
