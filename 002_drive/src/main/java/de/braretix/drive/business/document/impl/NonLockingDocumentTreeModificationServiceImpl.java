/*
 * Changes the versioned tree of folders and files: it creates root folders, subfolders and files,
 * and it renames, moves, copies and deletes documents, uploads new file versions, imports migrated
 * files and merges changes. Edits write new version rows rather than updating old ones. A create
 * model from a DAO is filled in and inserted, then linked under a parent folder version through
 * the sub-folder relation. After that the document's last-version pointer is refreshed, and the
 * change date and owner are pushed onto the parent's path. Deletion builds a whole new change
 * through ModifyTreeActions and execute, while copying gathers its work level by level in a
 * CopyState before one batch insert. Most public methods run their writes inside
 * TransactionSupport.doInTransaction and post EventBus events afterwards.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import de.braretix.drive.business.change.ChangeTrigger;
import de.braretix.drive.business.change.ChangeWithTriggers;
import de.braretix.drive.business.change.DeleteFileTrigger;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.CycleFoundException;
import de.braretix.drive.business.document.DocumentMigrationService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.document.NotSameItemException;
import de.braretix.drive.business.document.UniqueNameService;
import de.braretix.drive.business.event.DocumentsMovedEvent;
import de.braretix.drive.business.event.FilesCreatedEvent;
import de.braretix.drive.business.event.FilesDeletedEvent;
import de.braretix.drive.business.event.FilesRenamedEvent;
import de.braretix.drive.business.event.FoldersCreatedEvent;
import de.braretix.drive.business.event.FoldersDeletedEvent;
import de.braretix.drive.business.event.FoldersRenamedEvent;
import de.braretix.drive.business.event.NewFileVersionUploadedEvent;
import de.braretix.drive.business.file.FileStorageService;
import de.braretix.drive.business.file.VirusScannerService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.change.ChangeCreateModel;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionCreateModel;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.file.FileDAO;
import de.braretix.drive.persistence.file.FileVersionCreateModel;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.folder.FolderDAO;
import de.braretix.drive.persistence.folder.FolderVersionCreateModel;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import io.micrometer.observation.annotation.Observed;

import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose public methods are observed through Micrometer. Its fields are only
 * injected collaborators, so per-call mutable state lives in ModifyTreeActions or CopyState
 * instances created inside each call.
 */
@Observed
@Service
public class NonLockingDocumentTreeModificationServiceImpl
	implements
		NonLockingDocumentTreeModificationService {
	private static final Logger LOG =
		LoggerFactory.getLogger(NonLockingDocumentTreeModificationServiceImpl.class);
	/**
	 * Name given to every root folder that createRootFolders creates, whatever the item or owner.
	 */
	private static final String NEW_ROOT_FOLDER_NAME = "root";
	private final FolderDAO _folderDAO;
	private final SubFolderDAO _subFolderDAO;
	private final FolderVersionDAO _folderVersionDAO;
	private final FileVersionDAO _fileVersionDAO;
	private final ChangeDAO _changeDAO;
	private final FileDAO _fileDAO;
	private final TransactionSupport _transactionSupport;
	private final UniqueNameService _uniqueNameService;
	private final EventBus _eventBus;
	private final Clock _clock;
	private final DocumentDAO _documentDAO;
	private final DocumentSupportDAO _documentSupportDAO;
	private final FileStorageService _fileStorageService;
	private final VirusScannerService _virusScannerService;
	private final SettingsService _settingsService;
	private final ItemReadService _itemReadService;
	private final DocumentVersionDAO _documentVersionDAO;
	
	@Autowired
	public
		NonLockingDocumentTreeModificationServiceImpl(final SubFolderDAO subFolderDAO,
			final FolderDAO folderDAO,
			final FolderVersionDAO folderVersionDAO,
			final FileVersionDAO fileVersionDAO,
			final ChangeDAO changeDAO,
			final FileDAO fileDAO,
			final DocumentSupportDAO documentSupportDAO,
			final TransactionSupport transactionSupport,
			final UniqueNameService uniqueNameService,
			final EventBus eventBus,
			final DocumentDAO documentDAO,
			final Clock clock,
			final FileStorageService fileStorageService,
			final VirusScannerService virusScannerService,
			final SettingsService settingsService,
			final ItemReadService itemReadService,
			final DocumentVersionDAO documentVersionDAO) {
		_subFolderDAO = subFolderDAO;
		_folderDAO = folderDAO;
		_folderVersionDAO = folderVersionDAO;
		_fileVersionDAO = fileVersionDAO;
		_changeDAO = changeDAO;
		_fileDAO = fileDAO;
		_documentSupportDAO = documentSupportDAO;
		_transactionSupport = transactionSupport;
		_eventBus = eventBus;
		_uniqueNameService = uniqueNameService;
		_documentDAO = documentDAO;
		_clock = clock;
		_fileStorageService = fileStorageService;
		_virusScannerService = virusScannerService;
		_settingsService = settingsService;
		_itemReadService = itemReadService;
		_documentVersionDAO = documentVersionDAO;
	}
	
	/**
	 * Turns the collected actions into one new change. It loads the previous change, makes the
	 * single new root folder version the change's folder version and points every other new
	 * version at it. It then rebuilds the parent links of the copied folders and inserts folders,
	 * files, the change record and the relations. Finally it refreshes the last-version pointers
	 * of every document that received a version. Callers must have filled the actions first, as
	 * copyParents plus delete do in deleteDocument.
	 */
	private ChangeWithTriggers execute(final AbstractModifyTreeActions action,
		final ImmutableSet<? extends ChangeTrigger> triggers) {
		// Change records are looked up by the id of the root folder version of the tree they
		// describe, so the old root's version id doubles as the previous change id.
		DocumentVersionId lastRootAndChangeId = action.getLastRoot();
		// requireNonNull on the next use makes a missing previous change fail with a
		// NullPointerException instead of creating an unnumbered change.
		ChangeBO lastChange =
			_changeDAO.getChangesByIds(ImmutableSet.of(lastRootAndChangeId)).get(lastRootAndChangeId);
		FluentIterable<FolderVersionCreateModel> folders =
			FluentIterable.from(action._newFolderVersions.values());
		Iterable<FileVersionCreateModel> files = action._newFileVersions.values();
		// getOnlyElement throws unless exactly one new folder version is marked as root.
		FolderVersionCreateModel rootFolder =
			Iterables.getOnlyElement(folders.filter(f -> f.isRoot()));
		FluentIterable<FolderVersionCreateModel> otherFolders =
			folders.filter(f -> !f.isRoot());
		// The new root's version id is also the id of the new change, mirroring how the previous
		// change was found.
		DocumentVersionId changeId = rootFolder.getId();
		Consumer<DocumentVersionCreateModel<?>> setChangeId =
			f -> f.setChangeId(changeId);
		// Only non-root folders and files get the change id. The root itself is referenced from
		// the change record through setFolderVersion.
		otherFolders.forEach(setChangeId);
		files.forEach(setChangeId);
		ItemId itemId = Objects.requireNonNull(lastChange).getItemId();
		// Change versions count up per item; for example, a previous change at version 7 yields
		// version 8.
		int newChangeVersionNumber = lastChange.getVersion() + 1;
		ChangeCreateModel change = _changeDAO.changeCreateModel()
			.setFolderVersion(changeId)
			.setItemId(itemId)
			.setVersion(newChangeVersionNumber);
		change.setFirstPublishedDate(action._changeDate);
		Consumer<DocumentVersionCreateModel<?>> setFirstPublishedChange =
			f -> f.setFirstPublishedChangeId(changeId);
		// Unlike the change id, first-published is set on the root as well, so every version
		// written here records this change as where it first appeared.
		folders.forEach(setFirstPublishedChange);
		files.forEach(setFirstPublishedChange);
		// Carries old parent-child links over to the new parents. For each old folder that has a
		// live replacement, an unchanged child (no entry in _oldToNew) is linked as it is. A
		// replaced child is linked by its new id, and a deleted child (absent Optional) is
		// dropped. For example, root R holding A and B, with B deleted and R replaced by R2, gives
		// links A→R2 only.
		for (Map.Entry<DocumentVersionId, DocumentVersionId> entry : action.getOldChildren()
			.entries()) {
			Optional<DocumentVersionId> parent =
				action._oldToNew.get(entry.getKey());
			// Old folders without a replacement, or ones marked deleted, pass on no children here.
			if (parent == null || !parent.isPresent()) {
				continue;
			}
			DocumentVersionId oldChildren = entry.getValue();
			Optional<DocumentVersionId> newId = action._oldToNew.get(oldChildren);
			DocumentVersionId parentId = parent.get();
			if (newId == null) {
				// addToFolder keeps the first parent registered for a child and throws
				// CycleFoundException if the new links form a loop.
				action.addToFolder(parentId, oldChildren);
			} else if (newId.isPresent()) {
				action.addToFolder(parentId, newId.get());
			}
		}
		// The root is put first in the insert order, ahead of the other folder versions.
		_folderVersionDAO.insertFolderVersions(FluentIterable.of(rootFolder).append(otherFolders));
		_fileVersionDAO.insertFileVersions(files);
		_changeDAO.insertChanges(ImmutableList.of(change));
		// _newParents maps child to parent. Inverting it gives the parent-to-children multimap
		// that insertFolderVersionRelations takes.
		_subFolderDAO.insertFolderVersionRelations(ImmutableSetMultimap.copyOf(Multimaps.forMap(action._newParents))
			.inverse());
		Sets.SetView<DocumentId> allDocuments =
			Sets.union(action._newFileVersions.keySet(), action._newFolderVersions.keySet());
		// The union covers both maps. It is a live view, so it is read here after all additions
		// are done.
		_documentDAO.updateLastVersions(allDocuments);
		return new ChangeWithTriggers(changeId,
			itemId,
			newChangeVersionNumber,
			triggers,
			action._owner,
			action._changeDate);
	}
	
	/**
	 * Prepares a new change that touches the given documents. It loads their last versions, each
	 * version's path from the root and the version objects on those paths, and rejects paths that
	 * span more than one item. It then schedules one new version of every folder on any path. A
	 * document's own folder is copied only when it is also in targetFolders. For example, deleting
	 * folder B at root/A/B copies root and A but not B. The visited set keeps shared ancestors
	 * such as root from being copied twice.
	 */
	private ModifyTreeActions copyParents(final Set<DocumentId> targetFolders,
		final Set<DocumentId> documents,
		final PersonId owner,
		final Instant changeDate) {
		ImmutableMap<DocumentId, DocumentVersionId> lastVersions =
			_documentDAO.getLastVersions(Sets.union(targetFolders, documents));
		ImmutableListMultimap<DocumentVersionId, DocumentVersionId> paths =
			_documentSupportDAO.getPath(ImmutableSet.copyOf(lastVersions.values()));
		ImmutableMap<DocumentVersionId, DocumentVersionBO> oldDocuments =
			_documentSupportDAO.getDocumentVersionsByIds(ImmutableSet.copyOf(paths.values()));
		checkSameItem(oldDocuments);
		ModifyTreeActions actions =
			new ModifyTreeActions(paths, oldDocuments, owner, changeDate);
		Set<DocumentVersionId> visited = new HashSet<>();
		lastVersions.forEach((documentId, documentVersionId) -> FluentIterable.from(actions._fullPaths.get(documentVersionId))
			.filter(FolderVersionBO.class)
			.filter(folder -> !documentId.equals(folder.getDocumentId())
				|| targetFolders.contains(documentId))
			.filter(folder -> visited.add(folder.getId()))
			.forEach(actions::newFolderVersion));
		return actions;
	}
	
	/**
	 * Passes when the versions belong to zero or one item and throws NotSameItemException when
	 * they belong to two or more.
	 */
	private void checkSameItem(final ImmutableMap<DocumentVersionId, DocumentVersionBO> documents) {
		ImmutableSet<ItemId> itemIds = FluentIterable.from(documents.values())
			.transform(version -> version.getItemId())
			.toSet();
		if (itemIds.size() > 1) {
			throw new NotSameItemException();
		}
	}
	
	/**
	 * Two lookups: the sub-folder relation gives the parent's version id for the child version,
	 * then that folder version is loaded.
	 */
	private FolderVersionBO getParentFolder(final DocumentVersionId childVersionId) {
		DocumentVersionId parentVersionId =
			_subFolderDAO.getCurrentParentOfDocumentVersion(childVersionId);
		return _folderVersionDAO.getFolderVersionById(parentVersionId);
	}
	
	/**
	 * Writes a renamed copy of a file or folder version through the accept callbacks and returns
	 * its new id. The copy keeps the old version's change id, so a rename joins the existing
	 * change rather than starting a new one. The caller must still relink the parent from the old
	 * version to the new one.
	 */
	private DocumentVersionId createRenamedVersion(final DocumentVersionBO old,
		final String newName,
		final PersonId owner,
		final Instant changeDate) {
		return old.accept(file -> {
			FileVersionCreateModel newFileVersion =
				_fileVersionDAO.fileVersionCreateModel()
					.newVersionOf(file)
					.setOwner(owner)
					.setChangeDate(changeDate)
					.setName(newName)
					.setChangeId(file.getChangeId())
					.setFirstPublishedChangeId(file.getChangeId());
			_fileVersionDAO.insertFileVersions(ImmutableList.of(newFileVersion));
			return newFileVersion.getId();
		}, folder -> {
			FolderVersionCreateModel newFolderVersion =
				_folderVersionDAO.folderVersionCreateModel()
					.newVersionOf(folder)
					.setOwner(owner)
					.setChangeDate(changeDate)
					.setName(newName)
					.setChangeId(folder.getChangeId())
					.setFirstPublishedChangeId(folder.getChangeId());
			// For folders, the children's relations are moved from the old folder version to the
			// new one. Without this the renamed folder would appear empty. Files have no children,
			// so that branch skips it.
			_folderVersionDAO.insertFolderVersions(ImmutableList.of(newFolderVersion));
			_subFolderDAO.updateParentRelationshipForChange(folder.getId(),
				newFolderVersion.getId());
			return newFolderVersion.getId();
		});
	}
	
	/**
	 * Creates a folder under the parent's current version inside one transaction and returns the
	 * stored version, which is read back after commit.
	 */
	@Override
	public FolderVersionBO addSubFolder(final DocumentId parent,
		final String childName,
		final PersonId owner) {
		DocumentVersionId newFolderVersionId =
			_transactionSupport.doInTransaction(() -> {
				Instant createDate = _clock.instant();
				// Unlike addFileInfos, which uses CLEAN_NAME, this passes THROW_EXCEPTION as the
				// validation mode. makeUnique may return a name other than childName when it
				// clashes inside the parent.
				UniqueNameService.UniqueNameCache uniqueNameCache =
					_uniqueNameService.forFolder(parent, NameValidation.THROW_EXCEPTION);
				FolderVersionBO targetFolderVersion = getTargetFolderVersion(parent);
				DocumentId newFolderId = _folderDAO.createNewFolder();
				// The new folder takes the parent's change id, so it becomes part of the parent's
				// current change instead of a new one.
				FolderVersionCreateModel newFolderVersion =
					_folderVersionDAO.folderVersionCreateModel()
						.setVersion(1)
						.setDocumentId(newFolderId)
						.setName(uniqueNameCache.makeUnique(newFolderId, childName))
						.setOwner(owner)
						.setChangeDate(createDate)
						.setChangeId(targetFolderVersion.getChangeId())
						.setFirstPublishedChangeId(targetFolderVersion.getChangeId());
				_folderVersionDAO.insertFolderVersions(ImmutableList.of(newFolderVersion));
				_subFolderDAO.insertFolderVersionRelations(ImmutableSetMultimap.of(targetFolderVersion.getId(),
					newFolderVersion.getId()));
				// Sets the new folder's last version and stamps date and owner on the parent's
				// path, so ancestors show the latest change.
				updateLastVersionsAndChangeDate(ImmutableSet.of(newFolderId),
					createDate,
					targetFolderVersion.getId(),
					owner);
				// Registered to run after commit, so listeners never see a folder that a rollback
				// removed.
				_transactionSupport.doAfterTransaction(() -> _eventBus.post(new FoldersCreatedEvent(newFolderId,
					newFolderVersion.getId())));
				return newFolderVersion.getId();
			});
		return _folderVersionDAO.getFolderVersionById(newFolderVersionId);
	}
	
	private FolderVersionBO getTargetFolderVersion(final DocumentId folder) {
		DocumentVersionId folderVersionId = _documentDAO.getLastVersion(folder);
		return _folderVersionDAO.getFolderVersionById(folderVersionId);
	}
	
	/**
	 * Resolves the tenant through the folder's item. requireNonNull throws if no item is found,
	 * while the tenant id itself may be null.
	 */
	private @Nullable TenantId getTargetTenantId(final DocumentId folder) {
		ItemId itemId = getTargetFolderVersion(folder).getItemId();
		ItemBO item = _itemReadService.findItem(itemId);
		return Objects.requireNonNull(item).getTenantId();
	}
	
	/**
	 * Public entry that adds already stored files and cleans their names through CLEAN_NAME.
	 */
	@Override
	public ImmutableMap<StorageId, FileVersionBO> addFileInfos(final DocumentId parent,
		final Iterable<FileInfo> fileInfos,
		final PersonId owner) {
		return addFileInfos(parent, fileInfos, owner, NameValidation.CLEAN_NAME);
	}
	
	/**
	 * Inserts one file version per FileInfo under the parent folder's current version in a single
	 * transaction, then reads the created versions back. The tenant is resolved before the
	 * transaction because both the virus-scan request and the antivirus setting need it. The
	 * result is keyed by storage id, and uniqueIndex throws if two created versions share one.
	 */
	private ImmutableMap<StorageId, FileVersionBO> addFileInfos(final DocumentId parent,
		final Iterable<FileInfo> fileInfos,
		final PersonId owner,
		final NameValidation nameValidation) {
		TenantId tenantId = getTargetTenantId(parent);
		ImmutableBiMap<StorageId, DocumentVersionId> createdByStorageId =
			_transactionSupport.doInTransaction(() -> {
				Instant changeDate = _clock.instant();
				UniqueNameService.UniqueNameCache uniqueNameCache =
					_uniqueNameService.forFolder(parent, nameValidation);
				FolderVersionBO targetFolderVersion = getTargetFolderVersion(parent);
				List<FileVersionCreateModel> createModels = new ArrayList<>();
				ImmutableSetMultimap.Builder<DocumentVersionId, DocumentVersionId> subFolderRelations =
					ImmutableSetMultimap.builder();
				Set<DocumentId> newDocumentIds = new HashSet<>();
				ImmutableBiMap.Builder<StorageId, DocumentVersionId> result =
					ImmutableBiMap.builder();
				// All files in the batch share one change date, the same name cache and the
				// parent's change id.
				for (FileInfo fileInfo : fileInfos) {
					FileVersionCreateModel newFileVersion = createNewFileVersion(owner,
						fileInfo,
						changeDate,
						targetFolderVersion,
						uniqueNameCache);
					DocumentId fileId = newFileVersion.getDocumentId();
					StorageId storageId = fileInfo.getStorageId();
					// Scan requests go out inside the transaction, before the versions are
					// inserted.
					_virusScannerService.sendFileToVirusScan(storageId, tenantId);
					createModels.add(newFileVersion);
					subFolderRelations.put(targetFolderVersion.getId(),
						newFileVersion.getId());
					newDocumentIds.add(fileId);
					// ImmutableBiMap.Builder rejects a repeated storage id or version id when
					// build is called, which aborts the transaction.
					result.put(storageId, newFileVersion.getId());
				}
				// Versions, relations and last-version pointers are written in batches after the
				// loop rather than one at a time.
				_fileVersionDAO.insertFileVersions(createModels);
				_subFolderDAO.insertFolderVersionRelations(subFolderRelations.build());
				updateLastVersionsAndChangeDate(newDocumentIds,
					changeDate,
					targetFolderVersion.getId(),
					owner);
				return result.build();
			});
		ImmutableMap<DocumentVersionId, FileVersionBO> createdVersions =
			_fileVersionDAO.getByIds(ImmutableSet.copyOf(createdByStorageId.values()));
		// Posted directly, because doInTransaction has already returned at this point.
		if (!_settingsService.isAntivirusEnabled(tenantId)) {
			//Antivirus is not enabled, no need to check.
			_eventBus.post(new FilesCreatedEvent(createdVersions.values()));
		} else {
			//Only announce files whose virus scan status is already clean.
			ImmutableMap<DocumentId, DocumentVersionId> cleanFiles =
				createdVersions.values()
					.stream()
					.filter(fv -> fv.getVirusScanStatus().isClean())
					.collect(ImmutableMap.toImmutableMap(DocumentVersionBO::getDocumentId,
						DocumentVersionBO::getId));
			_eventBus.post(new FilesCreatedEvent(cleanFiles));
		}
		
		return FluentIterable.from(createdVersions.values())
			.uniqueIndex(fileVersion -> fileVersion.getStorageId());
	}
	
	/**
	 * Builds, but does not insert, version 1 of a new file document in the target folder's change.
	 * A forced id from the FileInfo is used for both the document id and the version id, which
	 * wraps the same raw id. Without one, both ids come from the DAOs. A missing video teaser is
	 * stored as null.
	 */
	private FileVersionCreateModel createNewFileVersion(final PersonId owner,
		final FileInfo fileInfo,
		final Instant changeDate,
		final FolderVersionBO targetFolderVersion,
		final UniqueNameService.UniqueNameCache uniqueNameCache) {
		java.util.Optional<DocumentId> forcedId = fileInfo.getForceId();
		DocumentId fileId = _fileDAO.createNewFile(forcedId);
		StorageId storageId = fileInfo.getStorageId();
		// The cache is passed in by the caller, so every file of one batch is named through the
		// same instance.
		String name = uniqueNameCache.makeUnique(fileId, fileInfo.getName());
		FileVersionCreateModel newFileVersion;
		if (forcedId.isPresent()) {
			newFileVersion =
				_fileVersionDAO.fileVersionCreateModel(new DocumentVersionId(forcedId.get()
					.getId()));
		} else {
			newFileVersion = _fileVersionDAO.fileVersionCreateModel();
		}
		newFileVersion.setDeleted(false)
			.setDocumentId(fileId)
			.setFileSize(fileInfo.getFileSize())
			.setMimeType(fileInfo.getMimeType())
			.setStorageId(storageId)
			.setName(name)
			.setVersion(1)
			.setOwner(owner)
			.setChangeDate(changeDate)
			.setChangeId(targetFolderVersion.getChangeId())
			.setFirstPublishedChangeId(targetFolderVersion.getChangeId())
			.setVideoTeaserId(fileInfo.getVideoTeaserId().orElse(null));
		return newFileVersion;
	}
	
	/**
	 * Creates one file from a template chosen by the name's extension and returns the id of its
	 * only version. getOnlyElement throws if addFiles did not return exactly one entry.
	 */
	@Override
	public DocumentVersionId addEmptyFile(final DocumentId parent,
		final String name,
		final PersonId owner,
		final NameValidation nameValidation) {
		ImmutableMap<DocumentVersionId, ByteSourceWithFilename> result =
			addFiles(parent,
				ImmutableList.of(getByteSource(name)),
				owner,
				nameValidation);
		return Iterables.getOnlyElement(result.keySet());
	}
	
	/**
	 * Loads the template from the classpath. For example, "notes.docx" looks up
	 * "newfiles/newfile.docx", and a name without an extension looks up "newfiles/newfile.".
	 * Resources.getResource throws IllegalArgumentException when no such resource exists, and then
	 * empty content is used under the same name.
	 */
	private ByteSourceWithFilename getByteSource(final String name) {
		try {
			String extension = FilenameUtils.getExtension(name);
			URL fileURL = Resources.getResource("newfiles/newfile." + extension);
			return new ByteSourceWithFilename(Resources.asByteSource(fileURL),
				name,
				Optional.absent());
		} catch (IllegalArgumentException e) {
			LOG.warn("File template not found for file {}, using empty byte source",
				name);
			return new ByteSourceWithFilename(ByteSource.empty(),
				name,
				Optional.absent());
		}
	}
	
	/**
	 * Stores each source's bytes first, outside any transaction, and then creates the file
	 * versions through addFileInfos. If any RuntimeException follows, the already stored blobs are
	 * deleted before it is rethrown. The result maps each new version id back to the source it
	 * came from.
	 */
	@Override
	public ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(final DocumentId parent,
		final Iterable<ByteSourceWithFilename> sources,
		final PersonId owner,
		final NameValidation nameValidation) {
		ImmutableMap.Builder<StorageId, ByteSourceWithFilename> sourceMapBuilder =
			ImmutableMap.builder();
		ImmutableList.Builder<FileInfo> infoBuilder = ImmutableList.builder();
		for (ByteSourceWithFilename source : sources) {
			// Each stored source's storage id is remembered so results can be matched back. The
			// map is built inside the try below, so a repeated storage id also triggers the
			// cleanup.
			FileInfo fileInfo = _fileStorageService.storeFile(source);
			sourceMapBuilder.put(fileInfo.getStorageId(), source);
			infoBuilder.add(fileInfo);
		}
		try {
			ImmutableMap<StorageId, FileVersionBO> savedDocuments =
				addFileInfos(parent,
					infoBuilder.build(),
					owner,
					nameValidation);
			ImmutableMap.Builder<DocumentVersionId, ByteSourceWithFilename> resultBuilder =
				ImmutableMap.builder();
			ImmutableMap<StorageId, ByteSourceWithFilename> sourceMap =
				sourceMapBuilder.build();
			for (Map.Entry<StorageId, FileVersionBO> entry : savedDocuments.entrySet()) {
				ByteSourceWithFilename byteSource =
					sourceMap.get(entry.getKey());
				// A saved version whose storage id has no recorded source is left out of the
				// result instead of failing.
				if (byteSource != null) {
					resultBuilder.put(entry.getValue().getId(), byteSource);
				}
			}
			return resultBuilder.build();
		} catch (final RuntimeException e) {
			// Deletes every blob stored above, whether or not its version was created. Null
			// storage ids are filtered out first.
			_fileStorageService.deleteFilesSilently(FluentIterable.from(infoBuilder.build())
				.transform(FileInfo.TO_STORAGE_ID)
				.filter(Predicates.notNull())
				.toSet());
			throw e;
		}
	}
	
	/**
	 * Creates, in one transaction, a root folder version 1 and a change version 1 for each item,
	 * owned by the mapped person. Each change's folder version is the new root, matching how
	 * execute later finds the previous change. Root versions get no change id, and each item reads
	 * the clock separately.
	 */
	@Override
	public void createRootFolders(final Map<ItemId, PersonId> owners) {
		List<ChangeWithTriggers> changesWithTriggers = new LinkedList<>();
		_transactionSupport.doInTransaction(() -> {
			Map<DocumentId, FolderVersionCreateModel> folders = new LinkedHashMap<>();
			List<ChangeCreateModel> changes = new ArrayList<>(owners.size());
			owners.forEach((item, ownerId) -> {
				Instant changeDate = _clock.instant();
				DocumentId folderId = _folderDAO.createNewFolder();
				FolderVersionCreateModel folderVersion =
					_folderVersionDAO.folderVersionCreateModel()
						.setIsRoot(true)
						.setName(NEW_ROOT_FOLDER_NAME)
						.setDocumentId(folderId)
						.setVersion(1)
						.setOwner(ownerId)
						.setChangeDate(changeDate);
				// A LinkedHashMap keeps the folders in the order in which the map entries were
				// visited.
				folders.put(folderId, folderVersion);
				ChangeCreateModel change = _changeDAO.changeCreateModel()
					.setItemId(item)
					.setVersion(1)
					.setFolderVersion(folderVersion.getId());
				change.setFirstPublishedDate(changeDate);
				changes.add(change);
				changesWithTriggers.add(new ChangeWithTriggers(folderVersion.getId(),
					item,
					1,
					ImmutableSet.of(),
					ownerId,
					changeDate));
			});
			_folderVersionDAO.insertFolderVersions(folders.values());
			// Last-version pointers are set after the folder rows exist, and the change rows are
			// written last.
			_documentDAO.updateLastVersions(folders.keySet());
			_changeDAO.insertChanges(changes);
		});
	}
	
	/**
	 * Deletes a document by creating a new change. copyParents copies every folder on the
	 * document's path, and the document's last version is marked as deleted, so execute leaves it
	 * out of its parent's new children. File deletions carry a DeleteFileTrigger and folder
	 * deletions carry none. Returns the id of the new change, which is the new root folder
	 * version.
	 */
	@Override
	public DocumentVersionId deleteDocument(final DocumentId documentId,
		final PersonId owner) {
		ChangeCreatedResult<DocumentVersionBO> result =
			_transactionSupport.doInTransaction(() -> {
				Instant changeDate = _clock.instant();
				// No target folders are passed, so the document itself is never copied, only its
				// ancestors.
				ModifyTreeActions actions = copyParents(ImmutableSet.of(),
					ImmutableSet.of(documentId),
					owner,
					changeDate);
				// The id resolves through _byDocumentId. Because the document was not copied, it
				// still maps to its old version, which is what gets marked deleted. A document
				// missing from the loaded paths fails requireNonNull.
				actions.delete(documentId);
				DocumentVersionBO deletedDocument =
					actions.getOldDocumentVersion(documentId);
				ImmutableSet<? extends ChangeTrigger> triggers =
					deletedDocument.accept(file -> ImmutableSet.of(new DeleteFileTrigger(documentId)),
						folder -> ImmutableSet.of());
				ChangeWithTriggers changeWithTriggers = execute(actions, triggers);
				return new ChangeCreatedResult<>(changeWithTriggers, deletedDocument);
			});
		_transactionSupport.doAfterTransaction(() -> _eventBus.post(result._resultValue.accept(file -> new FilesDeletedEvent(file.getDocumentId(),
			file.getId()),
			folder -> new FoldersDeletedEvent(folder.getDocumentId(),
				folder.getId()))));
		return result._changeWithTriggers.getId();
	}
	
	/**
	 * Renames a file within its current change and returns the stored new version. The cast throws
	 * ClassCastException if the document is not a file.
	 */
	@Override
	public FileVersionBO renameFile(final DocumentId fileId,
		final PersonId owner,
		final String newName) {
		DocumentVersionId newVersionId =
			_transactionSupport.doInTransaction(() -> {
				Instant changeDate = _clock.instant();
				DocumentVersionId oldVersionId = _documentDAO.getLastVersion(fileId);
				FolderVersionBO parentFolder = getParentFolder(oldVersionId);
				FileVersionBO oldFile =
					(FileVersionBO) _documentSupportDAO.getDocumentVersionById(oldVersionId);
				DocumentVersionId newFileVersionId =
					getNewVersionId(fileId,
						owner,
						newName,
						parentFolder,
						oldFile,
						changeDate,
						oldVersionId);
				_transactionSupport.doAfterTransaction(() -> _eventBus.post(new FilesRenamedEvent(fileId,
					newFileVersionId)));
				return newFileVersionId;
			});
		
		return (FileVersionBO) _documentSupportDAO.getDocumentVersionById(newVersionId);
	}
	
	/**
	 * Shared rename step for files and folders. It makes newName unique in the parent, writes the
	 * renamed version and swaps the parent's link from the old version to the new one. It then
	 * updates the last version and stamps date and owner on the parent's path.
	 */
	private DocumentVersionId getNewVersionId(final DocumentId documentId,
		final PersonId owner,
		final String newName,
		final FolderVersionBO parentFolder,
		final DocumentVersionBO oldDocument,
		final Instant changeDate,
		final DocumentVersionId oldVersionId) {
		String uniqueName =
			_uniqueNameService.forFolder(parentFolder.getDocumentId(), NameValidation.THROW_EXCEPTION)
				.makeUnique(documentId, newName);
		DocumentVersionId newVersionId =
			createRenamedVersion(oldDocument, uniqueName, owner, changeDate);
		_subFolderDAO.relinkChild(parentFolder.getId(), oldVersionId, newVersionId);
		updateLastVersionsAndChangeDate(ImmutableSet.of(documentId),
			changeDate,
			parentFolder.getId(),
			owner);
		return newVersionId;
	}
	
	/**
	 * Sets the last-version pointer of each given document, then updates in place the change date
	 * and owner of every folder version on the path returned for folderVersionId. Existing version
	 * rows are updated here, and no new versions are created.
	 */
	private void updateLastVersionsAndChangeDate(final Set<DocumentId> documentIds,
		final Instant changeDate,
		final DocumentVersionId folderVersionId,
		final PersonId owner) {
		_documentDAO.updateLastVersions(documentIds);
		ImmutableList<DocumentVersionId> allParentsOfCurrentFolder =
			_documentSupportDAO.getPath(ImmutableSet.of(folderVersionId)).get(folderVersionId);
		allParentsOfCurrentFolder.forEach(parentId -> _folderVersionDAO.updateChangeDateAndOwner(parentId,
			changeDate,
			owner));
	}
	
	/**
	 * Renames a folder within its current change. createRenamedVersion also moves the folder's
	 * children to the new version. The cast throws if the document is not a folder.
	 */
	@Override
	public FolderVersionBO renameFolder(final DocumentId folderId,
		final PersonId owner,
		final String newName) {
		DocumentVersionId newVersionId =
			_transactionSupport.doInTransaction(() -> {
				Instant changeDate = _clock.instant();
				DocumentVersionId oldVersionId = _documentDAO.getLastVersion(folderId);
				FolderVersionBO parentFolder = getParentFolder(oldVersionId);
				FolderVersionBO oldFolder =
					(FolderVersionBO) _documentSupportDAO.getDocumentVersionById(oldVersionId);
				DocumentVersionId newFolderVersionId =
					getNewVersionId(folderId,
						owner,
						newName,
						parentFolder,
						oldFolder,
						changeDate,
						oldVersionId);
				_transactionSupport.doAfterTransaction(() -> _eventBus.post(new FoldersRenamedEvent(folderId,
					newFolderVersionId)));
				return newFolderVersionId;
			});
		return (FolderVersionBO) _documentSupportDAO.getDocumentVersionById(newVersionId);
	}
	
	/**
	 * Removes the given files' version rows in one transaction. The DAO returns the removed
	 * versions per document, and their blobs are deleted through the file storage transaction log,
	 * grouped by storage id. The after-commit event reports, for each document, the id of the last
	 * version in its list.
	 */
	@Override
	public ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(final Set<DocumentId> fileIds) {
		return _transactionSupport.doInTransaction(() -> {
			ImmutableListMultimap<DocumentId, FileVersionBO> versions =
				_documentSupportDAO.deleteFiles(fileIds);
			ImmutableListMultimap<StorageId, FileVersionBO> deleteByStorageId =
				Multimaps.index(versions.values(),
					fileVersion -> fileVersion.getStorageId());
			_fileStorageService.deleteFilesWithTransactionLog(deleteByStorageId);
			Map<DocumentId, DocumentVersionId> lastVersions =
				Maps.transformValues(versions.asMap(),
					Functions.compose((DocumentVersionBO element) -> element.getId(),
						Iterables::getLast));
			_transactionSupport.doAfterTransaction(() -> _eventBus.post(new FilesDeletedEvent(ImmutableMap.copyOf(lastVersions))));
			return versions;
		});
	}
	
	/**
	 * Stores the uploaded bytes and adds a new version of the file in the file's current change.
	 * The name comes from the uploaded filename, made unique among the parent's children.
	 * NewFileVersionUploadedEvent is posted only when sendFileToVirusScan returned false, so an
	 * upload that was handed to the scanner is not announced here.
	 */
	@Override
	public FileVersionBO uploadNewFileVersion(final DocumentId fileId,
		final ByteSourceWithFilename source,
		final PersonId owner) {
		ImmutableMap.Builder<StorageId, ByteSourceWithFilename> mappedSources =
			ImmutableMap.builder();
		try {
			AtomicBoolean fileWasSentToVirusScan = new AtomicBoolean(false);
			DocumentVersionId newVersionId =
				_transactionSupport.doInTransaction(() -> {
					Instant changeDate = _clock.instant();
					DocumentVersionId oldVersionId = _documentDAO.getLastVersion(fileId);
					FolderVersionBO parentFolder = getParentFolder(oldVersionId);
					FileVersionBO oldFile =
						(FileVersionBO) _documentSupportDAO.getDocumentVersionById(oldVersionId);
					// The name is made unique for this file's document id, against the other names
					// in the parent.
					String name =
						_uniqueNameService.forFolder(parentFolder.getDocumentId(),
							NameValidation.CLEAN_NAME)
							.makeUnique(fileId, source.getFilename());
					FileInfo fileInfo = _fileStorageService.storeFile(source);
					FileVersionCreateModel newFileVersion =
						_fileVersionDAO.fileVersionCreateModel()
							.newVersionOf(oldFile)
							.setOwner(owner)
							.setChangeDate(changeDate)
							.setFileSize(fileInfo.getFileSize())
							.setMimeType(fileInfo.getMimeType())
							.setStorageId(fileInfo.getStorageId())
							.setName(name)
							.setChangeId(oldFile.getChangeId())
							.setFirstPublishedChangeId(oldFile.getChangeId());
					_fileVersionDAO.insertFileVersions(ImmutableList.of(newFileVersion));
					_subFolderDAO.relinkChild(parentFolder.getId(),
						oldVersionId,
						newFileVersion.getId());
					updateLastVersionsAndChangeDate(ImmutableSet.of(fileId),
						changeDate,
						parentFolder.getId(),
						owner);
					// An AtomicBoolean carries the scan result out of the lambda, because a lambda
					// cannot assign a local variable.
					fileWasSentToVirusScan.set(_virusScannerService.sendFileToVirusScan(fileInfo.getStorageId(),
						oldFile.getTenantId()));
					return newFileVersion.getId();
				});
			if (!fileWasSentToVirusScan.get()) {
				_eventBus.post(new NewFileVersionUploadedEvent(fileId, newVersionId));
			}
			return (FileVersionBO) _documentSupportDAO.getDocumentVersionById(newVersionId);
		} catch (RuntimeException e) {
			_fileStorageService.deleteFilesSilently(mappedSources.build().keySet());
			throw e;
		}
	}
	
	/**
	 * Moves documents by relinking their current versions under the target's current version,
	 * without creating a new change. A version is renamed only when its name clashes in the
	 * target. Documents that no longer exist, or that already sit in the target, are skipped.
	 * Mixed items and cycles are rejected before anything is written.
	 */
	@Override
	public void moveToFolder(final DocumentId targetFolderId,
		final Set<DocumentId> documents,
		final PersonId personId) {
		// The name cache is built before the transaction opens.
		UniqueNameService.UniqueNameCache uniqueNameCache =
			_uniqueNameService.forFolder(targetFolderId, NameValidation.CLEAN_NAME);
		ImmutableMap<DocumentId, DocumentVersionId> moved =
			_transactionSupport.doInTransaction(() -> {
				Instant changeDate = _clock.instant();
				DocumentVersionId targetVersionId =
					_documentDAO.getLastVersion(targetFolderId);
				ImmutableMap<DocumentId, DocumentVersionId> lastVersions =
					_documentDAO.getLastVersions(documents);
				ImmutableSet<DocumentVersionId> childVersionIds =
					ImmutableSet.copyOf(lastVersions.values());
				ImmutableList<DocumentVersionId> targetPath =
					_documentSupportDAO.getPath(ImmutableSet.of(targetVersionId)).get(targetVersionId);
				ImmutableMap<DocumentVersionId, DocumentVersionBO> contextDocuments =
					_documentSupportDAO.getDocumentVersionsByIds(ImmutableSet.<DocumentVersionId>builder()
						.addAll(targetPath)
						.addAll(childVersionIds)
						.build());
				checkSameItem(contextDocuments);
				ImmutableSet<DocumentVersionId> targetPathSet =
					ImmutableSet.copyOf(targetPath);
				// A moved document on the target's path would become its own ancestor. For
				// example, moving A into A/B fails because B's path root, A, B contains A.
				for (DocumentVersionId childVersionId : childVersionIds) {
					if (targetPathSet.contains(childVersionId)) {
						throw new CycleFoundException();
					}
				}
				Map<DocumentVersionId, DocumentVersionId> currentParents =
					_subFolderDAO.getCurrentParentsOfDocumentVersions(childVersionIds);
				ImmutableMap.Builder<DocumentId, DocumentVersionId> movedBuilder =
					ImmutableMap.builder();
				for (DocumentId documentId : documents) {
					DocumentVersionId childVersionId = lastVersions.get(documentId);
					// If document does not exist anymore we can skip it.
					if (childVersionId == null) {
						continue;
					}
					// requireNonNull throws when the document's current version has no parent, as
					// with a root folder.
					DocumentVersionId oldParent =
						Objects.requireNonNull(currentParents.get(childVersionId));
					//moving to the same folder is skipped.
					if (Objects.equals(targetVersionId, oldParent)) {
						continue;
					}
					DocumentVersionBO old =
						Objects.requireNonNull(contextDocuments.get(childVersionId));
					String newName = uniqueNameCache.makeUnique(documentId, old.getName());
					DocumentVersionId newChildVersionId;
					// An unchanged name reuses the existing version, and only its parent link
					// moves.
					if (Objects.equals(old.getName(), newName)) {
						newChildVersionId = childVersionId;
					} else {
						newChildVersionId =
							createRenamedVersion(old, newName, personId, changeDate);
					}
					// Links the child, under its possibly renamed version id, to the target folder
					// version.
					_subFolderDAO.relinkChild(targetVersionId,
						childVersionId,
						newChildVersionId);
					// Called once for the target and once for the old parent, so change date and
					// owner reach both folder paths.
					updateLastVersionsAndChangeDate(ImmutableSet.of(documentId),
						changeDate,
						targetVersionId,
						personId);
					updateLastVersionsAndChangeDate(ImmutableSet.of(documentId),
						changeDate,
						oldParent,
						personId);
					movedBuilder.put(documentId, newChildVersionId);
				}
				return movedBuilder.build();
			});
		// The event is posted after the transaction has returned and only when at least one
		// document moved.
		if (!moved.isEmpty()) {
			_eventBus.post(new DocumentsMovedEvent(moved));
		}
	}
	
	/**
	 * Public copy that gives the copies the current time as their change date.
	 */
	@Override
	public Set<DocumentId> copyToFolder(final DocumentId targetFolderId,
		final Set<DocumentId> documents,
		final PersonId personId) {
		return copyToFolder(targetFolderId, documents, personId, false);
	}
	
	/**
	 * Copies the documents' last versions into the target as new documents: new ids, version 1,
	 * the target's change id and the given owner. Top-level copies get unique names in the target,
	 * while nested ones keep their names. File copies reuse the source's storage id, so no bytes
	 * are copied. Returns only the ids of new file documents; copied folders are not included.
	 */
	private Set<DocumentId> copyToFolder(final DocumentId targetFolderId,
		final Set<DocumentId> documents,
		final PersonId personId,
		final boolean preserverChangeDate) {
		// An empty input returns at once and reads no data.
		if (documents.isEmpty()) {
			return ImmutableSet.of();
		}
		ImmutableBiMap<DocumentId, DocumentVersionId> lastVersions =
			_documentDAO.getLastVersions(documents);
		// Source versions and the name cache are read before the transaction opens.
		ImmutableMap<DocumentVersionId, DocumentVersionBO> srcDocuments =
			_documentSupportDAO.getDocumentVersionsByIds(lastVersions.values());
		UniqueNameService.UniqueNameCache uniqueNameCache =
			_uniqueNameService.forFolder(targetFolderId, NameValidation.CLEAN_NAME);
		ImmutableMap<DocumentId, DocumentVersionId> createdFiles =
			_transactionSupport.doInTransaction(() -> {
				Instant changeDate = _clock.instant();
				FolderVersionBO targetFolderVersion =
					getTargetFolderVersion(targetFolderId);
				CopyState state = new CopyState(targetFolderVersion.getChangeId(),
					personId,
					changeDate,
					preserverChangeDate);
				srcDocuments.values().forEach(src -> copyNode(src,
					targetFolderVersion.getId(),
					uniqueNameCache,
					state));
				// nested copies keep their original names
				UniqueNameService.UniqueNameCache keepName = (documentId, name) -> name;
				// Copies breadth-first, one folder level per pass. For example, folder A holding
				// folder B holding file f: the first copy queues A→A', the first pass copies B
				// under A' and queues B→B', and the second pass copies f under B'. The loop ends
				// when a pass queues no folders.
				while (!state._queue.isEmpty()) {
					Map<DocumentVersionId, DocumentVersionId> currentLevel = state._queue;
					// The queue is swapped out first, so copyNode fills the next level while the
					// current one is read.
					state._queue = new HashMap<>();
					ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children =
						_subFolderDAO.getSubFoldersByIds(currentLevel.keySet());
					ImmutableMap<DocumentVersionId, DocumentVersionBO> oldChildren =
						_documentSupportDAO.getDocumentVersionsByIds(children.inverse()
							.keySet());
					currentLevel.forEach((oldFolderVersionId,
						newFolderVersionId) -> FluentIterable.from(children.get(oldFolderVersionId))
							.transform(childId -> Objects.requireNonNull(oldChildren.get(childId)))
							.forEach(child -> copyNode(child,
								newFolderVersionId,
								keepName,
								state)));
					
				}
				// Everything gathered in the state is written in batches after the walk.
				_folderVersionDAO.insertFolderVersions(state._newFolderVersions);
				_fileVersionDAO.insertFileVersions(state._newFileVersions);
				_subFolderDAO.insertFolderVersionRelations(state._relations.build());
				// Only the target folder's path is stamped. The new documents get their last
				// versions here.
				updateLastVersionsAndChangeDate(state._newDocumentIds,
					changeDate,
					targetFolderVersion.getId(),
					personId);
				return ImmutableMap.copyOf(state._newFiles);
			});
		if (!createdFiles.isEmpty()) {
			_eventBus.post(new FilesCreatedEvent(createdFiles));
		}
		return createdFiles.keySet();
	}
	
	/**
	 * Adds one copied version to the state without writing anything. Files are recorded as new
	 * files, and folders are queued so their children are copied on the next level. Any version
	 * that is not a FileVersionBO is cast to a folder.
	 */
	private void copyNode(final DocumentVersionBO src,
		final DocumentVersionId targetParentFolderVersionId,
		final UniqueNameService.UniqueNameCache uniqueNameCache,
		final CopyState state) {
		// With preservation on, the copy keeps the source's own change date instead of the copy
		// time.
		Instant changeDate =
			state._preserveChangeDate ? src.getChangeDate() : state._changeDate;
		if (src instanceof FileVersionBO file) {
			DocumentId newFileId = _fileDAO.createNewFile();
			FileVersionCreateModel newFileVersion =
				_fileVersionDAO.fileVersionCreateModel()
					.setDeleted(false)
					.setDocumentId(newFileId)
					.setFileSize(file.getFileSize())
					.setMimeType(file.getMimeType())
					.setStorageId(file.getStorageId())
					.setName(uniqueNameCache.makeUnique(newFileId, file.getName()))
					.setVersion(1)
					.setOwner(state._owner)
					.setChangeDate(changeDate)
					.setVideoTeaserId(file.getVideoTeaserId())
					.setChangeId(state._changeId)
					.setFirstPublishedChangeId(state._changeId);
			state._newFileVersions.add(newFileVersion);
			state._newDocumentIds.add(newFileId);
			state._relations.put(targetParentFolderVersionId, newFileVersion.getId());
			state._newFiles.put(newFileId, newFileVersion.getId());
		} else {
			FolderVersionBO folder = (FolderVersionBO) src;
			DocumentId newFolderId = _folderDAO.createNewFolder();
			FolderVersionCreateModel newFolderVersion =
				_folderVersionDAO.folderVersionCreateModel()
					.setVersion(1)
					.setDocumentId(newFolderId)
					.setName(uniqueNameCache.makeUnique(newFolderId, folder.getName()))
					.setOwner(state._owner)
					.setChangeDate(changeDate)
					.setChangeId(state._changeId)
					.setFirstPublishedChangeId(state._changeId);
			state._newFolderVersions.add(newFolderVersion);
			state._newDocumentIds.add(newFolderId);
			state._relations.put(targetParentFolderVersionId, newFolderVersion.getId());
			state._queue.put(folder.getId(), newFolderVersion.getId());
		}
	}
	
	/**
	 * Imports a migrated file as a new document, using the document and version ids that come with
	 * the migration record. The file joins the parent folder's current change. Passing a null old
	 * version id tells the shared step to insert a new relation rather than relink.
	 */
	@Override
	public DocumentVersionId addNewFileFromMigration(final DocumentMigrationService.MigrationFile file,
		final StorageId storageId,
		final DocumentId parentFolderId,
		final Consumer<Runnable> afterCommitCallbackConsumer) {
		FolderVersionBO parentFolder = getTargetFolderVersion(parentFolderId);
		FileVersionCreateModel newFileVersion =
			_fileVersionDAO.fileVersionCreateModel(file._documentVersionId)
				.setDocumentId(_fileDAO.createNewFile(java.util.Optional.of(file._documentId)))
				.setVersion(1);
		return addFileVersionFromMigration(file, storageId, parentFolder, newFileVersion, parentFolder.getChangeId(), null,
			afterCommitCallbackConsumer);
	}
	
	/**
	 * Imports a migrated file as the next version of its existing document. The version keeps the
	 * old file's change id and is relinked in place of the old version under its current parent.
	 */
	@Override
	public DocumentVersionId addNewFileVersionFromMigration(final DocumentMigrationService.MigrationFile file,
		final StorageId storageId,
		final DocumentId parentFolderId,
		final Consumer<Runnable> afterCommitCallbackConsumer) {
		DocumentVersionId oldVersionId = _documentDAO.getLastVersion(file._documentId);
		FileVersionBO oldFile =
			(FileVersionBO) _documentSupportDAO.getDocumentVersionById(oldVersionId);
		FileVersionCreateModel newFileVersion =
			_fileVersionDAO.fileVersionCreateModel(file._documentVersionId).newVersionOf(oldFile);
		return addFileVersionFromMigration(file,
			storageId,
			getParentFolder(oldVersionId),
			newFileVersion,
			oldFile.getChangeId(),
			oldVersionId,
			afterCommitCallbackConsumer);
	}
	
	/**
	 * Shared migration step. It does not open a transaction itself, and work after the commit is
	 * handed to the caller's callback. oldVersionId chooses the case: null inserts a new parent
	 * relation and announces FilesCreatedEvent, while a value relinks the parent and announces
	 * NewFileVersionUploadedEvent. Either event is sent only when sendFileToVirusScan returns
	 * false.
	 */
	private DocumentVersionId addFileVersionFromMigration(final DocumentMigrationService.MigrationFile file,
		final StorageId storageId,
		final FolderVersionBO parentFolder,
		final FileVersionCreateModel newFileVersion,
		final DocumentVersionId changeId,
		final @Nullable DocumentVersionId oldVersionId,
		final Consumer<Runnable> afterCommitCallbackConsumer) {
		// The migration's upload time becomes the change date through its millisecond value.
		Instant changeDate = Instant.ofEpochMilli(file._uploadedAt.getMillis());
		String name = _uniqueNameService.forFolder(parentFolder.getDocumentId(), NameValidation.CLEAN_NAME)
			.makeUnique(file._documentId, file._fileName);
		newFileVersion.setDeleted(false)
			.setMimeType(file._mimeType)
			.setStorageId(storageId)
			.setFileSize(file._fileSize)
			.setName(name)
			.setOwner(file._owner)
			.setChangeDate(changeDate)
			.setChangeId(changeId)
			.setFirstPublishedChangeId(changeId);
		_fileVersionDAO.insertFileVersions(ImmutableList.of(newFileVersion));
		if (oldVersionId == null) {
			_subFolderDAO.insertFolderVersionRelations(ImmutableSetMultimap.of(parentFolder.getId(),
				newFileVersion.getId()));
		} else {
			_subFolderDAO.relinkChild(parentFolder.getId(), oldVersionId, newFileVersion.getId());
		}
		updateLastVersionsAndChangeDate(ImmutableSet.of(file._documentId),
			changeDate,
			parentFolder.getId(),
			file._owner);
		ItemBO item = _itemReadService.findItem(parentFolder.getItemId());
		// A missing item passes a null tenant id to the virus scanner.
		if (!_virusScannerService.sendFileToVirusScan(storageId, item != null ? item.getTenantId() : null)) {
			final DocumentVersionId versionId = newFileVersion.getId();
			afterCommitCallbackConsumer.accept(() -> _eventBus.post(oldVersionId == null
				? new FilesCreatedEvent(file._documentId, versionId)
				: new NewFileVersionUploadedEvent(file._documentId, versionId)));
		}
		return newFileVersion.getId();
	}
	
	/**
	 * Folds every change between the source and target changes into the target. It checks that
	 * both belong to one item, then collects the intermediate changes, the target's recursive
	 * contents and the storage ids those changes introduced. One transaction rewrites and deletes
	 * the rows, and afterwards blobs that no version references any more are deleted.
	 */
	@Override
	public void merge(final DocumentVersionId fromSourceChange, final DocumentVersionId intoTargetChange) {
		ImmutableMap<DocumentVersionId, ItemId> itemIdOfChange =
			_documentVersionDAO.getItemIdsOfDocumentVersions(ImmutableSet.of(fromSourceChange, intoTargetChange));
		ItemId sourceItemId = itemIdOfChange.get(fromSourceChange);
		// A missing source item, or an item different from the target's, throws
		// IllegalArgumentException.
		if (sourceItemId == null || !sourceItemId.equals(itemIdOfChange.get(intoTargetChange))) {
			throw new IllegalArgumentException("DocumentVersionIds descend from different item.");
		}
		ImmutableSet<DocumentVersionId> intermediateChanges =
			_changeDAO.getIntermediateChanges(fromSourceChange, intoTargetChange);
		ImmutableSet<DocumentVersionId> documentVersionIdsFromTarget = _documentSupportDAO
			.getFolderContentsRecursive(ImmutableSet.of(intoTargetChange)).get(intoTargetChange);
		// Captured before the deletes, because afterwards the rows naming these blobs are gone.
		ImmutableSet<StorageId> storageIdsBeforeRemoval =
			_fileVersionDAO.getStorageIdsIntroducedInChange(intermediateChanges);
		_transactionSupport.doInTransaction(() -> {
			// Runs first, so versions in the target tree that came from intermediate changes move
			// to the target change before the following deletes remove rows tied to intermediate
			// changes.
			_documentVersionDAO.rewriteChangeIdToTargetChange(documentVersionIdsFromTarget, intermediateChanges, intoTargetChange);
			_subFolderDAO.deleteByParentIntroducedInChange(intermediateChanges);
			_fileVersionDAO.deleteIntroducedByChanges(intermediateChanges);
			_changeDAO.deleteChanges(intermediateChanges);
			_folderVersionDAO.deleteIntroducedByChanges(intermediateChanges);
			// Last-version pointers to rows about to be deleted are unlinked first.
			// repairMissingLastVersionLink then refills them after the deletions, and documents
			// left with no version are removed.
			_documentDAO.unlinkLastVersionUpdatedByChanges(intermediateChanges);
			_documentVersionDAO.deleteIntroducedByChanges(intermediateChanges);
			_documentDAO.repairMissingLastVersionLink();
			_documentDAO.deleteAllWithoutVersions();
		});
		ImmutableSet<StorageId> existingFiles = _fileVersionDAO.filterExistingStorageIds(storageIdsBeforeRemoval);
		// Only storage ids no longer found on any file version are deleted, and failures are
		// ignored.
		_fileStorageService.deleteFilesSilently(Sets.difference(storageIdsBeforeRemoval, existingFiles));
	}
	
	/**
	 * Mutable state for one copy. It is filled by copyNode and read once the level loop ends.
	 */
	private static final class CopyState {
		private final DocumentVersionId _changeId;
		private final PersonId _owner;
		private final Instant _changeDate;
		private final boolean _preserveChangeDate;
		/**
		 * Maps an old folder version to its copy while the folder's children still wait to be
		 * copied. The loop replaces it on every level.
		 */
		private Map<DocumentVersionId, DocumentVersionId> _queue = new HashMap<>();
		private final ImmutableSetMultimap.Builder<DocumentVersionId, DocumentVersionId> _relations =
			ImmutableSetMultimap.builder();
		private final List<FolderVersionCreateModel> _newFolderVersions =
			new ArrayList<>();
		private final List<FileVersionCreateModel> _newFileVersions =
			new ArrayList<>();
		private final Set<DocumentId> _newDocumentIds = new HashSet<>();
		/**
		 * Only copied files are recorded here, mapped to their new version id. This map becomes
		 * the method's result and event payload.
		 */
		private final Map<DocumentId, DocumentVersionId> _newFiles = new HashMap<>();
		
		private CopyState(final DocumentVersionId changeId,
			final PersonId owner,
			final Instant changeDate,
			final boolean preserveChangeDate) {
			_changeId = changeId;
			_owner = owner;
			_changeDate = changeDate;
			_preserveChangeDate = preserveChangeDate;
		}
	}
	
	/**
	 * Pairs the created change with a value for the caller. The constructor rejects a null value
	 * through checkNotNull.
	 */
	private static record ChangeCreatedResult<T>(ChangeWithTriggers _changeWithTriggers,
			T _resultValue) {
		private ChangeCreatedResult(final ChangeWithTriggers _changeWithTriggers,
			final T _resultValue) {
			this._changeWithTriggers = _changeWithTriggers;
			this._resultValue = Preconditions.checkNotNull(_resultValue);
		}
	}
	
	/**
	 * Inner, non-static class, so it can use the service's DAOs. It gathers the new versions of
	 * one change keyed by document id, the new child-to-parent links and the old-to-new
	 * replacements. Maps.uniqueIndex throws if two old versions share a document id.
	 */
	abstract class AbstractModifyTreeActions {
		final Map<DocumentId, FolderVersionCreateModel> _newFolderVersions =
			new LinkedHashMap<>();
		final Map<DocumentId, FileVersionCreateModel> _newFileVersions =
			new LinkedHashMap<>();
		final Map<DocumentVersionId, DocumentVersionId> _newParents =
			new HashMap<>();
		/**
		 * No entry means unchanged, a present Optional means replaced by that id, and an absent
		 * Optional means deleted.
		 */
		final Map<DocumentVersionId, Optional<DocumentVersionId>> _oldToNew =
			new HashMap<>();
		final ImmutableMap<DocumentId, DocumentVersionBO> _oldDocuments;
		final PersonId _owner;
		final Instant _changeDate;
		/**
		 * A snapshot of the initial old version per document. _byDocumentId starts equal to it but
		 * moves to the new ids as folders are replaced.
		 */
		final ImmutableMap<DocumentId, DocumentVersionId> _oldDocumentsById;
		final Map<DocumentId, DocumentVersionId> _byDocumentId = new HashMap<>();
		
		public AbstractModifyTreeActions(final ImmutableMap<DocumentVersionId, DocumentVersionBO> oldDocuments,
			final PersonId owner,
			final Instant changeDate) {
			_oldDocuments = Maps.uniqueIndex(oldDocuments.values(),
				version -> version.getDocumentId());
			_owner = owner;
			_changeDate = changeDate;
			for (DocumentVersionBO document : oldDocuments.values()) {
				_byDocumentId.put(document.getDocumentId(), document.getId());
			}
			_oldDocumentsById = ImmutableMap.copyOf(_byDocumentId);
		}
		
		private void addFolderVersion(final FolderVersionCreateModel createModel) {
			DocumentId folder = createModel.getDocumentId();
			_byDocumentId.put(folder, createModel.getId());
			_newFolderVersions.put(folder, createModel);
		}
		
		/**
		 * The first parent registered for a child wins. Only a newly added link is checked for a
		 * cycle, by walking up _newParents from the child until the chain ends. Meeting an id
		 * twice throws; for example, A→B followed by B→A.
		 */
		private void addToFolder(final DocumentVersionId folderId,
			final DocumentVersionId child) {
			DocumentVersionId existing = _newParents.putIfAbsent(child, folderId);
			if (existing == null) {
				//Did not override existing value, check if cycle happened.
				Set<DocumentVersionId> known = new HashSet<>();
				DocumentVersionId current = child;
				while (current != null) {
					if (!known.add(current)) {
						throw new CycleFoundException();
					}
					current = _newParents.get(current);
				}
			}
		}
		
		private void addReplacement(final DocumentVersionId oldId,
			final DocumentVersionCreateModel<?> createModel) {
			_oldToNew.put(oldId, Optional.of(createModel.getId()));
		}
		
		void delete(final DocumentVersionId toDelete) {
			_oldToNew.put(toDelete, Optional.absent());
		}
		
		void delete(final DocumentId toDelete) {
			delete(Objects.requireNonNull(_byDocumentId.get(toDelete)));
		}
		
		void replaceFolder(final DocumentVersionId oldId,
			final FolderVersionCreateModel createModel) {
			addFolderVersion(createModel);
			addReplacement(oldId, createModel);
		}
		
		/**
		 * Creates and registers the replacement for an old folder version, stamped with this
		 * change's date and owner.
		 */
		FolderVersionCreateModel newFolderVersion(final FolderVersionBO folderVersion) {
			FolderVersionCreateModel createModel =
				_folderVersionDAO.folderVersionCreateModel()
					.newVersionOf(folderVersion)
					.setChangeDate(_changeDate)
					.setOwner(_owner);
			if (folderVersion.isRoot()) {
				createModel.setIsRoot(false);
			}
			replaceFolder(folderVersion.getId(), createModel);
			return createModel;
		}
		
		/**
		 * Throws a NullPointerException for a document whose version was not loaded on the paths.
		 */
		DocumentVersionBO getOldDocumentVersion(final DocumentId documentId) {
			return Preconditions.checkNotNull(_oldDocuments.get(documentId));
		}
		
		abstract DocumentVersionId getLastRoot();
		
		abstract SetMultimap<DocumentVersionId, DocumentVersionId> getOldChildren();
	}
	
	/**
	 * Actions built from the root-to-document paths loaded by copyParents.
	 */
	class ModifyTreeActions extends AbstractModifyTreeActions {
		final ListMultimap<DocumentVersionId, DocumentVersionBO> _fullPaths;
		
		public ModifyTreeActions(final ImmutableListMultimap<DocumentVersionId, DocumentVersionId> path,
			final ImmutableMap<DocumentVersionId, DocumentVersionBO> oldDocuments,
			final PersonId owner,
			final Instant changeDate) {
			super(oldDocuments, owner, changeDate);
			// The values are a view that maps each path id through Functions.forMap when it is
			// read. That throws IllegalArgumentException for an id missing from oldDocuments.
			_fullPaths =
				Multimaps.transformValues(path, Functions.forMap(oldDocuments));
		}
		
		/**
		 * Loads the old children of every folder on the paths that has a present replacement.
		 * Deleted folders and folders that were not copied are left out.
		 */
		@Override
		SetMultimap<DocumentVersionId, DocumentVersionId> getOldChildren() {
			ImmutableSet<DocumentVersionId> ids =
				FluentIterable.from(_fullPaths.values())
					.filter(FolderVersionBO.class)
					.transform(DocumentVersionBO::getId)
					.filter(id -> {
						Optional<DocumentVersionId> parent = _oldToNew.get(id);
						return parent != null && parent.isPresent();
					})
					.toSet();
			return _subFolderDAO.getSubFoldersByIds(ids);
		}
		
		/**
		 * The first element of each path is its root. getOnlyElement throws if the paths lead to
		 * different roots or if there are none.
		 */
		@Override
		DocumentVersionId getLastRoot() {
			ImmutableSet<DocumentVersionId> roots =
				FluentIterable.from(_fullPaths.asMap().values())
					.transform(path -> Iterables.get(path, 0).getId())
					.toSet();
			return Iterables.getOnlyElement(roots);
		}
	}
	
}
