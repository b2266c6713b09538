/*
 * Defines the contract the Kafka migration consumer uses to move migrated document versions and
 * document metadata into drive, plus the two immutable value holders it passes in. Before each
 * batch the consumer checks migrationPossible. Then, inside an item lock, it calls
 * addFilesFromMigration and after that updateMetadata. Both holders are built by the consumer from
 * parsed JSON, and their public final fields carry the converted ids as given.
 */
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

@ParametersAreNonnullByDefault
public interface DocumentMigrationService {
	/**
	 * A named logger shared with the consumer, so all migration output appears under one logger
	 * name instead of one logger per class.
	 */
	public static final Logger MIGRATION_LOG = LoggerFactory.getLogger("DOCUMENT_TO_DRIVE_MIGRATION");
	
	/**
	 * The afterCommitCallback is the one the consumer receives from its base class, which passes
	 * it through here unchanged; it accepts Runnables.
	 */
	void addFilesFromMigration(final Iterable<MigrationFile> files, final Consumer<Runnable> afterCommitCallback);
	
	int updateMetadata(final Iterable<MigrationMetadata> metadata);
	
	/**
	 * When this returns false, the consumer throws before parsing a single record of the batch.
	 */
	boolean migrationPossible();
	
	@ParametersAreNonnullByDefault
	public static class MigrationFile{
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
		 * Null unless the source version carried a workstream message id. In that case _parentId
		 * holds the message id and this field holds the source's own parent.
		 */
		public final ItemId _grandmaItemId;
		/**
		 * Never null as built by the consumer; it is absent when the source had no restoredFrom
		 * value.
		 */
		public final Optional<DocumentVersionId> _restoreFromVersionId;
				
		public MigrationFile(final DocumentId documentId, final DocumentVersionId documentVersionId, final ItemId parentId,
				final int version, final String fileName, final String storageServerPath, final DateTime uploadedAt,
				final PersonId owner, final String mimeType, final long fileSize, final PreviewId previewId,
				final String originId, @Nullable final ItemId grandmaItemId, final Optional<DocumentVersionId> restoredFrom) {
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
			_restoreFromVersionId = restoredFrom;
		}
	}
	
	@ParametersAreNonnullByDefault
	public static class MigrationMetadata{
		public final DocumentId _documentId;
		public final String _description;
		public final String _keywords;
		public final ItemId _parentId;
		
		public MigrationMetadata(final DocumentId documentId, final String description, final String keywords, final ItemId parentId) {
			_documentId = documentId;
			_description = description;
			_keywords = keywords;
			_parentId = parentId;
		}		
	}
}
