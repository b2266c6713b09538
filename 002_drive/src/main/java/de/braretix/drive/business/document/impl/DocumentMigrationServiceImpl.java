/*
 * Adds files and metadata from a migration source to the document store, and reports whether
 * migration can run based on whether file storage is available. For a batch of files,
 * addFilesFromMigration looks up which versions and documents already exist, then migrateFile
 * moves each file into storage, queues a preview and adds it under the parent folder of the
 * owner's newest change. After the loop it records parent links for the parent items and posts one
 * event listing the version created per document. updateMetadata writes description and keywords
 * only for documents that exist.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentMigrationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.event.DocumentMetadataChangedEvent;
import de.braretix.drive.business.event.FilesCreatedEvent;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.filepersistence.common.FilePersistenceException;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.file.FileVersionPreviewCreateModel;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DocumentMigrationServiceImpl implements DocumentMigrationService
{
	private final FileStorageDAO _fileStorageDAO;
	private final DocumentDAO _documentDAO;
	private final FileVersionDAO _fileVersionDAO;
	private final DocumentTreeModificationService _documentTreeModificationService;
	private final ChangeModificationService _changeModificationService;
	private final FileVersionPreviewDAO _previewDAO;
	private final FolderVersionDAO _folderVersionDAO;
	private final EventBus _eventBus;
	private final ItemWriteService _itemWriteService;

	@Autowired
	public DocumentMigrationServiceImpl( //
		final FileStorageDAO fileStorageDAO, //
		final DocumentTreeModificationService documentTreeModificationServie, //
		final FileVersionDAO fileVersionDAO, //
		final DocumentDAO documentDAO, //
		final ChangeModificationService changeModificationService, //
		final FileVersionPreviewDAO previewDAO, //
		final FolderVersionDAO folderVersionDAO, //
		final EventBus eventBus, ItemWriteService itemWriteService)
	{
		_fileStorageDAO = fileStorageDAO;
		_documentTreeModificationService = documentTreeModificationServie;
		_fileVersionDAO = fileVersionDAO;
		_documentDAO = documentDAO;
		_changeModificationService = changeModificationService;
		_previewDAO = previewDAO;
		_folderVersionDAO = folderVersionDAO;
		_eventBus = eventBus;
		_itemWriteService = itemWriteService;
	}

	/**
	 * Existing versions and documents are fetched once for the whole batch, so the per-file checks
	 * below are map look-ups rather than queries. The callback consumer is passed on to the tree
	 * modification service unchanged.
	 */
	@Override
	public void addFilesFromMigration( //
		Iterable<MigrationFile> filesIterable, //
		Consumer<Runnable> afterCommitCallbackConsumer)
	{
		// filter already migrated files
		final FluentIterable<MigrationFile> files = FluentIterable.from(filesIterable);
		// objects to check if the file has already been migrated
		final ImmutableSet<DocumentVersionId> versionIds = //
			files.transform(f -> f._documentVersionId).toSet();
		// Any file whose version id is already a key here is skipped with a warning.
		final ImmutableMap<DocumentVersionId, FileVersionBO> existingVersions = //
			_fileVersionDAO.getByIds(versionIds);
		// objects to check if the document has already been migrated
		final ImmutableSet<DocumentId> documentIdsToProcess = //
			files.transform(f -> f._documentId).toSet();
		final ImmutableSet<DocumentId> existingDocumentIds = //
			ImmutableSet.copyOf(_documentDAO.getDocumentsById(documentIdsToProcess).keySet());

		// Holds, for each document touched in this batch, the id of the most recently migrated
		// version, and also marks documents created earlier in this batch.
		Map<DocumentId, DocumentVersionId> newVersionsMap = new HashMap<>();

		if (!_fileStorageDAO.isAvailable())
		{
			MIGRATION_LOG.error("skipping migration as storage server is not available");
		}

		files.forEach(file -> {
			if (existingVersions.containsKey(file._documentVersionId))
			{
				MIGRATION_LOG.warn("version already migrated {}", file._documentVersionId);
				return;
			}

			// A new document is created only for the first migrated file of a document that is
			// neither stored nor already in newVersionsMap. Example: two files for document D,
			// which is not stored, create D with the first file and add the second as a new
			// version of D.
			boolean createNewFile = !existingDocumentIds.contains(file._documentId) //
				&& !newVersionsMap.containsKey(file._documentId);
			final Optional<DocumentVersionId> migratedVersion =
				migrateFile(file, createNewFile, afterCommitCallbackConsumer);

			// An absent result means a storage failure, so the document is not marked as created
			// and a later file of the same document will still create it.
			if (migratedVersion.isPresent())
			{
				newVersionsMap.put(file._documentId, migratedVersion.get());
			}
		});

		// Only files with a grandparent id add an entry; when several files share a parent id, the
		// last one in iteration order wins.
		Map<ItemId, Optional<ItemId>> parentMap = new HashMap<ItemId, Optional<ItemId>>();
		files.forEach(f -> {
			if (f._grandmaItemId != null)
			{
				parentMap.put(f._parentId, Optional.of(f._grandmaItemId));
			}
		});
		_itemWriteService.setParents(ImmutableMap.copyOf(parentMap));

		// The event lists only versions actually migrated, one per document.
		_eventBus.post(new FilesCreatedEvent(ImmutableMap.copyOf(newVersionsMap)));
	}

	@Nonnull
	private Optional<StorageId> migrateFileStorage(MigrationFile file)
	{
		// The extension is derived from both the file name and the mime type.
		String fileExtension = FileMetaInfoUtil.getFileExtension(file._fileName, file._mimeType);

		try
		{
			// On success the file at the source path is moved into storage and its new storage id
			// is returned.
			return Optional.of(_fileStorageDAO.moveExistingFile(fileExtension, file._storageServerPath));
		}
		catch (final FilePersistenceException e)
		{
			// On a storage error, a file restored from another version reuses that version's
			// storage id if the version is stored; otherwise, or when no restore id is set, the
			// result is absent.
			if (file._restoreFromVersionId.isPresent())
			{
				DocumentVersionId restoreFromId = file._restoreFromVersionId.get();
				FileVersionBO restoredFrom = _fileVersionDAO.getByIds(ImmutableSet.of(restoreFromId)).get(restoreFromId);
				if (restoredFrom != null)
				{
					MIGRATION_LOG.info("reusing storageId from {}", restoreFromId);
					return Optional.of(restoredFrom.getStorageId());
				}
			}
			else
			{
				MIGRATION_LOG.warn("error from storage server {} - {}", file._originId, e.getMessage());
			}
			return Optional.absent();
		}
	}

	@Nonnull
	private Optional<DocumentVersionId> migrateFile( //
		MigrationFile file, //
		boolean createNewFile, //
		Consumer<Runnable> afterCommitCallbackConsumer)
	{
		MIGRATION_LOG.info( //
			"migrating {} - {}, {}, {}", //
			file._documentId, //
			file._documentVersionId, //
			file._version, //
			file._originId);

		Optional<StorageId> optStorageId = migrateFileStorage(file);

		if (!optStorageId.isPresent())
		{
			MIGRATION_LOG.warn("skipping file {} due to storage error", file._originId);
			return Optional.absent();
		}

		// From here on the file is committed to being added, since storage already holds it.
		StorageId storageId = optStorageId.get();

		// create the file preview
		if (file._previewId != null)
		{
			// The preview is only queued when the restore-id field is null or no preview is yet
			// recorded for this storage id, so a storage id reused from a restored version does
			// not get a second preview.
			if (file._restoreFromVersionId == null
				|| _previewDAO.getPreviewInfos(ImmutableSet.of(storageId)).get(storageId) == null)
			{
				_previewDAO.create(new FileVersionPreviewCreateModel( //
					storageId, //
					file._previewId, //
					FilePreviewStatus.QUEUED));
			}
		}

		// get/create the migration change
		ChangeBO change = _changeModificationService.getOrCreateNewestChange( //
			file._parentId, //
			file._owner);
		// The change id doubles as the version id of the parent folder, which is looked up next to
		// get the folder's document id.
		DocumentVersionId parentFolderVersionId = change.getId();
		DocumentId parentFolderId;
		FolderVersionBO folderVersion = _folderVersionDAO.getFolderVersionsByIds( //
			ImmutableSet.of(parentFolderVersionId)).get(parentFolderVersionId);
		// If no folder version exists for that id, checkNotNull throws a NullPointerException,
		// which ends the whole batch loop in the caller.
		parentFolderId = Preconditions.checkNotNull(folderVersion).getDocumentId();

		return createNewFile //
			? Optional.of(_documentTreeModificationService.addNewFileFromMigration( //
				file, //
				storageId, //
				parentFolderId, //
				afterCommitCallbackConsumer)) //
			: Optional.of(_documentTreeModificationService.addNewFileVersionFromMigration( //
				file, //
				storageId, //
				parentFolderId, //
				afterCommitCallbackConsumer));
	}

	/**
	 * Returns the number of distinct metadata entries written; entries for unknown documents are
	 * dropped.
	 */
	@Override
	public int updateMetadata(Iterable<MigrationMetadata> metadata)
	{
		FluentIterable<MigrationMetadata> meta = FluentIterable.from(metadata);
		ImmutableSet<DocumentId> documentIds = meta.transform(m -> m._documentId).toSet();
		ImmutableSet<DocumentId> existingDocumentIds = _documentDAO.getDocumentsById(documentIds).keySet();

		// A mismatch is only logged; the known documents are still updated.
		if (!documentIds.equals(existingDocumentIds))
		{
			MIGRATION_LOG.error( //
				"got metadata for non existing documentIds! {}", //
				Sets.difference(documentIds, existingDocumentIds));
		}

		// Converting to a set also drops entries that are equal to one another, so duplicates are
		// written and counted once.
		ImmutableSet<MigrationMetadata> existingMetadata = meta //
			.filter(m -> existingDocumentIds.contains(m._documentId)) //
			.toSet();

		existingMetadata.forEach(meta1 -> {
			_documentDAO.updateMetadata( //
				meta1._documentId, //
				meta1._description, //
				meta1._keywords);
		});

		// The event is posted with all stored document ids from the input, even when that set is
		// empty.
		_eventBus.post(new DocumentMetadataChangedEvent(existingDocumentIds));

		return existingMetadata.size();
	}

	@Override
	public boolean migrationPossible()
	{
		// Reflects the same storage availability check that addFilesFromMigration logs on.
		return _fileStorageDAO.isAvailable();
	}

}
