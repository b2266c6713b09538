/*
 * Applies edits to one item's versioned document tree as copy-on-write changes. Each edit loads
 * the latest versions of the affected documents together with their root-first paths. It gives new
 * versions to the target folders and to every folder above the affected documents, and records
 * replacements, deletions and new parent links in a ModifyTreeActions. execute then carries
 * unchanged children over into the new folder versions, inserts the versions, the change row and
 * the relations, and advances each touched document's last-version pointer. The id of the new root
 * folder version doubles as the change id. Most operations build the edit inside a transaction and
 * afterwards pass the ChangeWithTriggers to the DriveChangePublisher and the change's document
 * versions to the DocumentPublisher. restoreVersion uses RestoreVersionCalculator instead, which
 * compares a historic tree with the current one and re-creates only what differs.
 */
package de.braretix.drive.business.document.impl;

import static com.google.common.base.Functions.compose;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.equalTo;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static com.google.common.collect.Iterables.getLast;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Sets.union;
import static de.braretix.drive.business.document.util.Consumers.oneTime;
import static de.braretix.drive.business.document.util.FileMetaInfoUtil.getFileExtension;
import static de.braretix.drive.business.document.util.FileMetaInfoUtil.getMimeTypeFromSource;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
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
import com.google.common.collect.Sets.SetView;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import de.braretix.drive.business.change.ChangeTrigger;
import de.braretix.drive.business.change.ChangeWithTriggers;
import de.braretix.drive.business.change.DeleteFileTrigger;
import de.braretix.drive.business.change.DriveChangePublisher;
import de.braretix.drive.business.change.NewFileTrigger;
import de.braretix.drive.business.change.NewFolderTrigger;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.CycleFoundException;
import de.braretix.drive.business.document.DocumentPublicity;
import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.document.NotSameItemException;
import de.braretix.drive.business.document.UniqueNameService;
import de.braretix.drive.business.document.UniqueNameService.UniqueNameCache;
import de.braretix.drive.business.document.util.Calculator;
import de.braretix.drive.business.document.util.Calculator.Operation;
import de.braretix.drive.business.event.DocumentTreeRestoredEvent;
import de.braretix.drive.business.event.DocumentsMovedEvent;
import de.braretix.drive.business.event.FilesCreatedEvent;
import de.braretix.drive.business.event.FilesDeletedEvent;
import de.braretix.drive.business.event.FilesRenamedEvent;
import de.braretix.drive.business.event.FoldersCreatedEvent;
import de.braretix.drive.business.event.FoldersDeletedEvent;
import de.braretix.drive.business.event.FoldersRenamedEvent;
import de.braretix.drive.business.event.NewFileVersionUploadedEvent;
import de.braretix.drive.business.file.FileStorageService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionBO.Visitor;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Actions that modify a document tree.
 */
@Observed
@ParametersAreNonnullByDefault
@Service
public class NonLockingDocumentTreeModificationServiceImpl implements NonLockingDocumentTreeModificationService {

  private static final Logger LOG = LoggerFactory.getLogger(NonLockingDocumentTreeModificationServiceImpl.class);
  /**
   * Name given to every folder created by createRootFolders.
   */
  private static final String NEW_ROOT_FOLDER_NAME = "root";
  private final FolderDAO _folderDAO;
  private final SubFolderDAO _subFolderDAO;
  private final FolderVersionDAO _folderVersionDAO;
  private final FileVersionDAO _fileVersionDAO;
  private final ChangeDAO _changeDAO;
  private final FileDAO _fileDAO;
  private final FileStorageDAO _fileStorageDAO;
  private final TransactionSupport _transactionSupport;
  private final UniqueNameService _uniqueNameService;
  private final EventBus _eventBus;
  private final Clock _clock;
  private final DocumentDAO _documentDAO;
  private final DocumentSupportDAO _documentSupportDAO;
  private final FileStorageService _fileStorageService;
  private final DriveChangePublisher _driveChangePublisher;
  private final ItemReadService _itemReadService;
  private final DocumentPublisher _documentPublisher;
  private final DocumentVersionDAO _documentVersionDAO;

  /**
   * Spring supplies every collaborator through this constructor, which only stores them.
   */
  @Autowired
  public NonLockingDocumentTreeModificationServiceImpl(final SubFolderDAO subFolderDAO,
      final FolderDAO folderDAO,
      final FolderVersionDAO folderVersionDAO,
      final FileVersionDAO fileVersionDAO,
      final ChangeDAO changeDAO,
      final FileDAO fileDAO,
      final DocumentSupportDAO documentSupportDAO,
      final FileStorageDAO fileStorageDAO,
      final TransactionSupport transactionSupport,
      final UniqueNameService uniqueNameService,
      final EventBus eventBus,
      final DocumentDAO documentDAO,
      final Clock clock,
      final FileStorageService fileStorageService,
      final ItemReadService itemReadService,
      final DriveChangePublisher driveChangePublisher,
      final DocumentPublisher documentPublisher,
      final DocumentVersionDAO documentVersionDAO) {
    _subFolderDAO = subFolderDAO;
    _folderDAO = folderDAO;
    _folderVersionDAO = folderVersionDAO;
    _fileVersionDAO = fileVersionDAO;
    _changeDAO = changeDAO;
    _fileDAO = fileDAO;
    _documentSupportDAO = documentSupportDAO;
    _fileStorageDAO = fileStorageDAO;
    _transactionSupport = transactionSupport;
    _eventBus = eventBus;
    _uniqueNameService = uniqueNameService;
    _documentDAO = documentDAO;
    _clock = clock;
    _fileStorageService = fileStorageService;
    _itemReadService = itemReadService;
    _driveChangePublisher = driveChangePublisher;
    _documentPublisher = documentPublisher;
    _documentVersionDAO = documentVersionDAO;
  }

  /**
   * Creates a new change by modifying the tree according to the passed action.
   */
  @Nonnull
  private ChangeWithTriggers execute(final AbstractModifyTreeActions action,
      final ImmutableSet<? extends ChangeTrigger> triggers,
      @Nullable final String purpose) {
    // The action's last root version id is also the id of the item's latest change, because a
    // change is stored with its root folder version as its id. The loaded ChangeBO supplies the
    // item and the version number to increment.
    DocumentVersionId lastRootAndChangeId = action.getLastRoot();
    ChangeBO lastChange = _changeDAO.getChangesByIds(ImmutableSet.of(lastRootAndChangeId)).get(lastRootAndChangeId);
    FluentIterable<FolderVersionCreateModel> folders = FluentIterable.from(action._newFolderVersions.values());
    Iterable<FileVersionCreateModel> files = action._newFileVersions.values();
    // getOnlyElement throws unless exactly one new folder version reports isRoot(). That version's
    // id becomes the id of the new change.
    FolderVersionCreateModel rootFolder =
        getOnlyElement(folders.filter(f -> f.isRoot()));
    FluentIterable<FolderVersionCreateModel> otherFolders = folders.filter(f -> !f.isRoot());
    DocumentVersionId changeId = rootFolder.getId();
    // Stamps the new change id on every new version except the root, whose own id is the change
    // id.
    Consumer<DocumentVersionCreateModel<?>> setChangeId = f -> f.setChangeId(changeId);
    otherFolders.forEach(setChangeId);
    files.forEach(setChangeId);
    ItemId itemId = lastChange.getItemId();
    ItemBO item = _itemReadService.getItems(ImmutableSet.of(itemId)).get(itemId);
    // Change versions count up per item: the newest change's version plus one, so 4 follows 3.
    int newChangeVersionNumber = lastChange.getVersion() + 1;
    ChangeCreateModel change = _changeDAO.changeCreateModel()
        .setFolderVersion(changeId)
        .setItemId(itemId)
        .setVersion(newChangeVersionNumber);

    // A missing item counts as public (see isNewVersionPublic). A public change gets a
    // first-published date and marks every new folder and file version, the root included, as
    // first published in this change.
    boolean newVersionPublic = isNewVersionPublic(item);
    if (newVersionPublic) {
      change.setFirstPublishedDate(action._changeDate);
      Consumer<DocumentVersionCreateModel<?>> setFirstPublishedChange = f -> f.setFirstPublishedChangeId(changeId);
      folders.forEach(setFirstPublishedChange);
      files.forEach(setFirstPublishedChange);
    }

    // Carries the unchanged contents of each replaced folder into its new version. getOldChildren
    // yields pairs of old parent and old child version. A parent with no entry in _oldToNew, or
    // with an absent one, is skipped. A child with no entry is reused as it is, a replaced child
    // is linked by its new version, and a deleted (absent) child is dropped. Because addToFolder
    // keeps an existing link, a document already placed elsewhere, as moveToFolder does, keeps
    // that placement. Example: deleting f from R/A links A' under R' and leaves f out of A'.
    for (Entry<DocumentVersionId, DocumentVersionId> entry : action.getOldChildren().entries()) {
      Optional<DocumentVersionId> newParent = action._oldToNew.get(entry.getKey());
      if (newParent == null || !newParent.isPresent()) {
        continue; // parent was not replaced or was removed
      }
      DocumentVersionId childId = entry.getValue();
      Optional<DocumentVersionId> newId = action._oldToNew.get(childId);
      DocumentVersionId parentId = newParent.get();
      if (newId == null) {
        action.addToFolder(parentId, childId);
      } else if (newId.isPresent()) {
        action.addToFolder(parentId, newId.get());
      }
    }
    // The root is inserted first, then the other folders, files, the change row and the
    // parent-child rows. _newParents maps child to parent, so it is inverted into parent to
    // children.
    _folderVersionDAO.insertFolderVersions(FluentIterable.<FolderVersionCreateModel>of(rootFolder).append(otherFolders));
    _fileVersionDAO.insertFileVersions(files);
    _changeDAO.insertChanges(ImmutableList.of(change));
    _subFolderDAO.insertFolderVersionRelations(
        ImmutableSetMultimap.copyOf(Multimaps.forMap(action._newParents)).inverse());
    // Every document that received a new version gets its last-version pointer advanced, and its
    // last public pointer too when the change is public.
    SetView<DocumentId> allDocuments =
        union(action._newFileVersions.keySet(), action._newFolderVersions.keySet());
    _documentDAO.updateLastVersions(allDocuments);
    if (newVersionPublic) {
      _documentDAO.updateLastPublicVersions(allDocuments);
    }
    // The result carries what the change publisher and publishChangedDocuments later need: change
    // id, item, version, public flag, owner and date.
    return new ChangeWithTriggers(
        changeId,
        itemId,
        newChangeVersionNumber,
        triggers,
        purpose,
        newVersionPublic,
        action._owner,
        action._changeDate
    );
  }

  /**
   * An item that ItemReadService does not return is treated as publishing its new versions.
   */
  private boolean isNewVersionPublic(final ItemBO item) {
    return item == null || item.isNewVersionPublic();
  }

  /**
   * Prepares a ModifyTreeActions for one item. It loads the latest versions, published or private,
   * of targetFolders and documents, then their root-first paths, then every version on those
   * paths. checkSameItem throws NotSameItemException when the paths span more than one item. Each
   * folder on the paths gets one new version. A document's own entry on its path is copied only
   * when it is one of targetFolders, and files are never copied here. Example: documents={f} under
   * R/A yields new versions of R and A only, and f keeps its old version until the caller replaces
   * or deletes it.
   */
  @Nonnull
  private ModifyTreeActions copyParents(final Set<DocumentId> targetFolders,
      final Set<DocumentId> documents,
      final PersonId owner,
      final Instant changeDate) {
    ImmutableMap<DocumentId, DocumentVersionId> lastVersions =
        _documentDAO
            .getLastVersions(union(targetFolders, documents), PublishedFilter.PUBLISHED_OR_PRIVATE);
    ImmutableListMultimap<DocumentVersionId, DocumentVersionId> paths =
        _documentSupportDAO
            .getPath(ImmutableSet.copyOf(lastVersions.values()), PublishedFilter.PUBLISHED_OR_PRIVATE);
    ImmutableMap<DocumentVersionId, DocumentVersionBO> oldDocuments =
        _documentSupportDAO.getDocumentVersionsByIds(ImmutableSet.copyOf(paths.values()));
    checkSameItem(oldDocuments);
    ModifyTreeActions actions = new ModifyTreeActions(paths, oldDocuments, owner, changeDate);
    // visited keeps a folder shared by several paths, such as the root, from getting a second new
    // version, which would overwrite the first in _newFolderVersions.
    Set<DocumentVersionId> visited = new HashSet<>();
    lastVersions.forEach((documentId, documentVersionId) -> {
      FluentIterable
          .from(actions._fullPaths.get(documentVersionId))
          .filter(FolderVersionBO.class)
          .filter(pathElement -> !documentId.equals(pathElement.getDocumentId())
              || targetFolders.contains(documentId))
          .filter(pathElement -> visited.add(pathElement.getId()))
          .forEach(actions::newFolderVersion);
    });
    return actions;
  }

  /**
   * Throws NotSameItemException when the loaded versions belong to more than one item. An empty
   * map passes.
   */
  private void checkSameItem(final ImmutableMap<DocumentVersionId, DocumentVersionBO> documents) {
    ImmutableSet<ItemId> itemIds = FluentIterable.from(documents.values()).transform(DocumentVersionBO::getItemId)
        .toSet();
    if (itemIds.size() > 1) {
      throw new NotSameItemException();
    }
  }

  /**
   * Creates a folder under parent in one change. The parent and its ancestors get new versions,
   * and the name is checked with NameValidation.THROW_EXCEPTION. FoldersCreatedEvent is posted
   * inside the transaction. Notifying the change publisher and publishing the document happen only
   * after doInTransaction returns.
   */
  @Override
  public FolderVersionBO addSubFolder(final DocumentId parent, final String childName, final PersonId owner) {
    ChangeCreatedResult<DocumentVersionId> result = _transactionSupport.doInTransaction(() -> {
      Instant createDate = _clock.instant();
      ModifyTreeActions actions = copyParents(ImmutableSet.of(parent),
          ImmutableSet.of(), owner, createDate);
      UniqueNameService.UniqueNameCache uniqueNameCache = _uniqueNameService
          .forFolder(parent, NameValidation.THROW_EXCEPTION);
      FolderVersionCreateModel newFolderVersion = actions
          .createFolder(uniqueNameCache, parent, childName);
      NewFolderTrigger newFolderTrigger = new NewFolderTrigger(
          newFolderVersion.getDocumentId(),
          newFolderVersion.getName(),
          owner,
          createDate
      );
      ChangeWithTriggers changeWithTrigger = execute(actions, ImmutableSet.of(newFolderTrigger), null);

      _eventBus.post(new FoldersCreatedEvent(newFolderVersion.getDocumentId(), newFolderVersion.getId()));
      return new ChangeCreatedResult<>(changeWithTrigger, newFolderVersion.getId());
    });
    notifyKafka(result);
    return loadAndPublishDocument(result._resultValue, FolderVersionBO.class, result._changeWithTriggers);
  }

  /**
   * Publishes every version of the change, then picks the one with documentVersionId and the
   * required type from the loaded versions. Throws IllegalStateException if the change does not
   * contain it.
   */
  @Nonnull
  private <D extends DocumentVersionBO> D loadAndPublishDocument(final DocumentVersionId documentVersionId,
      final Class<D> requiredClass,
      final ChangeWithTriggers changeWithTriggers) {
    ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> documents = publishChangedDocuments(changeWithTriggers);
    Optional<D> result = FluentIterable.from(documents.values())
        .filter(requiredClass)
        .firstMatch(document -> documentVersionId.equals(document.getId()));
    if (!result.isPresent()) {
      throw new IllegalStateException("document should be found");
    }
    return result.get();
  }

  /**
   * Loads all document versions belonging to the change and sends each to the DocumentPublisher
   * for the change's publicities. Callers reuse the returned multimap to pick their own result.
   */
  @Nonnull
  private ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> publishChangedDocuments(
      final ChangeWithTriggers changeWithTriggers) {
    ImmutableSet<DocumentPublicity> publicities = publicitiesForChange(changeWithTriggers);
    DocumentVersionId changeId = changeWithTriggers.getId();
    ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> documents = _documentSupportDAO
        .getDocumentVersionsByChangeIds(ImmutableSet.of(changeId));
    documents.values().forEach(document -> _documentPublisher.publishDocument(document, publicities));
    return documents;
  }

  /**
   * Public entry point; names are cleaned with NameValidation.CLEAN_NAME rather than rejected.
   */
  @Override
  public ImmutableMap<StorageId, FileVersionBO> addFileInfos(final DocumentId parent, final Iterable<FileInfo> fileInfos,
      final PersonId owner, @Nullable final String purpose) {
    return addFileInfos(parent, fileInfos, owner, purpose, NameValidation.CLEAN_NAME);
  }

  /**
   * Registers already stored files as new documents under parent, all in one change. Each FileInfo
   * gets a file document, using its forced id when one is present, and a name made unique in
   * parent. newVersions is filled inside the transaction, but FilesCreatedEvent is posted only
   * after it returns. Two infos sharing a storage id make the BiMap builder or uniqueIndex throw.
   */
  @Nonnull
  private ImmutableMap<StorageId, FileVersionBO> addFileInfos(final DocumentId parent,
      final Iterable<FileInfo> fileInfos,
      final PersonId owner, @Nullable final String purpose,
      final NameValidation nameValidation) {
    ImmutableMap.Builder<DocumentId, DocumentVersionId> newVersions = ImmutableMap.builder();
    ChangeCreatedResult<ImmutableBiMap<StorageId, DocumentVersionId>> changeCreatedResult =
        _transactionSupport.doInTransaction(() -> {
          Instant changeDate = _clock.instant();
          UniqueNameService.UniqueNameCache uniqueNameCache = _uniqueNameService.forFolder(parent, nameValidation);
          ModifyTreeActions actions = copyParents(ImmutableSet.of(parent),
              ImmutableSet.of(), owner, changeDate);
          ImmutableBiMap.Builder<StorageId, DocumentVersionId> result = ImmutableBiMap.builder();
          ImmutableSet.Builder<ChangeTrigger> triggers = ImmutableSet.builder();
          for (FileInfo fileInfo : fileInfos) {
            java.util.Optional<DocumentId> forcedId = fileInfo.getForceId();
            DocumentId fileId = _fileDAO.createNewFile(forcedId);
            StorageId storageId = fileInfo.getStorageId();
            String name = uniqueNameCache.makeUnique(fileId, fileInfo.getName());
            FileVersionCreateModel newFileVersion;
            // A forced document id is reused as the version id, so the first version carries the
            // same raw id as its document.
            if (forcedId.isPresent()) {
              newFileVersion = _fileVersionDAO.fileVersionCreateModel(
                  new DocumentVersionId(forcedId.get().getId()));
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
                .setChangeDate(changeDate);
            actions.newFile(parent, newFileVersion);
            result.put(fileInfo.getStorageId(), newFileVersion.getId());
            newVersions.put(newFileVersion.getDocumentId(), newFileVersion.getId());
            triggers.add(new NewFileTrigger(
                newFileVersion.getDocumentId(),
                newFileVersion.getId(),
                name,
                fileInfo.getFileSize(),
                fileInfo.getMimeType(),
                1,
                owner, changeDate
            ));
          }
          ChangeWithTriggers changeWithTriggers = execute(actions, triggers.build(), purpose);
          return new ChangeCreatedResult<>(changeWithTriggers, result.build());
        });
    // Posted once doInTransaction has returned, whereas addSubFolder and copyToFolder post their
    // events inside the transaction.
    _eventBus.post(new FilesCreatedEvent(newVersions.build()));
    notifyKafka(changeCreatedResult);
    ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> changedDocuments = publishChangedDocuments(
        changeCreatedResult._changeWithTriggers);
    // Keeps only the file versions this call created, matched by version id, and indexes them by
    // storage id for the caller.
    return FluentIterable.from(changedDocuments.values())
        .filter(FileVersionBO.class)
        .filter(
            file -> changeCreatedResult._resultValue.containsValue(file.getId()))
        .uniqueIndex(FileVersionBO::getStorageId);
  }

  /**
   * Creates a file from a template chosen by the name's extension and returns its version id.
   * getOnlyElement expects exactly one entry in the result.
   */
  @Override
  public DocumentVersionId addEmptyFile(final DocumentId parent, final String name, final PersonId owner,
      @Nullable final String purpose, final NameValidation nameValidation) {
    ImmutableMap<DocumentVersionId, ByteSourceWithFilename> result = addFiles(parent,
        ImmutableList.of(getByteSource(name)), owner, purpose, nameValidation);
    return getOnlyElement(result.keySet());
  }

  /**
   * Looks up a classpath template named after the extension; for example, report.docx reads
   * newfiles/newfile.docx. Resources.getResource throws IllegalArgumentException when the resource
   * is missing, and the file then starts with empty content.
   */
  @Nonnull
  private ByteSourceWithFilename getByteSource(final String name) {
    try {
      String extension = FilenameUtils.getExtension(name);
      URL fileURL = Resources.getResource("newfiles/newfile." + extension);
      return new ByteSourceWithFilename(Resources.asByteSource(fileURL), name, Optional.absent());
    } catch (IllegalArgumentException e) {
      LOG.warn("File template not found for file" + name + ", using empty byte source");
      return new ByteSourceWithFilename(ByteSource.empty(), name, Optional.absent());
    }
  }

  /**
   * Stores every source first, outside any transaction, then registers the stored files through
   * addFileInfos. If registration throws a RuntimeException, the stored contents are deleted again
   * and the exception is rethrown. The result pairs each new version id with the source whose
   * storage id that version received.
   */
  @Override
  public ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(final DocumentId parent,
      final Iterable<ByteSourceWithFilename> sources, final PersonId owner, @Nullable final String purpose,
      final NameValidation nameValidation) {
    ImmutableMap.Builder<StorageId, ByteSourceWithFilename> sourceMapBuilder = ImmutableMap.builder();
    ImmutableList.Builder<FileInfo> infoBuilder = ImmutableList.builder();
    for (ByteSourceWithFilename source : sources) {
      FileInfo fileInfo = _fileStorageService.storeFile(source);
      sourceMapBuilder.put(fileInfo.getStorageId(), source);
      infoBuilder.add(fileInfo);
    }
    try {
      ImmutableMap<StorageId, FileVersionBO> savedDocuments = addFileInfos(parent, infoBuilder.build(),
          owner, purpose, nameValidation);
      ImmutableMap.Builder<DocumentVersionId, ByteSourceWithFilename> resultBuilder = ImmutableMap.builder();
      ImmutableMap<StorageId, ByteSourceWithFilename> sourceMap = sourceMapBuilder.build();
      for (Entry<StorageId, FileVersionBO> entry : savedDocuments.entrySet()) {
        ByteSourceWithFilename byteSource = sourceMap.get(entry.getKey());
        // A saved file whose storage id maps to no source is left out of the result.
        if (byteSource != null) {
          resultBuilder.put(entry.getValue().getId(), byteSource);
        }
      }
      return resultBuilder.build();
    } catch (RuntimeException e) {
      // Null storage ids are filtered out before deletion.
      _fileStorageService.deleteFilesSilently(FluentIterable
          .from(infoBuilder.build())
          .transform(FileInfo.TO_STORAGE_ID)
          .filter(notNull())
          .toSet());
      throw e;
    }
  }

  /**
   * Both overloads hand the change to the DriveChangePublisher.
   */
  private void notifyKafka(final ChangeCreatedResult<?> changeCreatedResult) {
    notifyKafka(changeCreatedResult._changeWithTriggers);
  }

  private void notifyKafka(final ChangeWithTriggers changeWithTriggers) {
    _driveChangePublisher.publishChange(changeWithTriggers);
  }

  /**
   * A public change is published to both the PUBLIC and PRIVATE views, a private one only to
   * PRIVATE.
   */
  @Nonnull
  private ImmutableSet<DocumentPublicity> publicitiesForChange(final ChangeWithTriggers changeWithTriggers) {
    return changeWithTriggers.isPublic() ?
        ImmutableSet.of(DocumentPublicity.PUBLIC, DocumentPublicity.PRIVATE) :
        ImmutableSet.of(DocumentPublicity.PRIVATE);
  }

  /**
   * Creates a root folder and a version-1 change for each item, all in one transaction. It does
   * not go through execute, which needs a previous change to follow. Items are loaded before the
   * transaction. Each change id is its root folder version id, and the change's publicity follows
   * the item. Notifying the change publisher is deferred with doAfterTransaction.
   */
  @Override
  public void createRootFolders(final Map<ItemId, PersonId> owners, @Nullable final String purpose) {
    ImmutableMap<ItemId, ItemBO> items = _itemReadService.getItems(owners.keySet());
    // Filled inside the transaction lambda and read by the after-transaction callback, so it is
    // declared outside both.
    List<ChangeWithTriggers> changesWithTriggers = new LinkedList<>();
    _transactionSupport.doInTransaction(() -> {
      ImmutableSet.Builder<DocumentId> publicRoots = ImmutableSet.builder();
      Map<DocumentId, FolderVersionCreateModel> folders = new LinkedHashMap<>();
      List<ChangeCreateModel> changes = new ArrayList<>(owners.size());
      owners.forEach((itemId, ownerId) -> {
        // Each item takes its own clock reading, so change dates can differ within one call.
        Instant changeDate = _clock.instant();
        DocumentId folderId = _folderDAO.createNewFolder();
        boolean newVersionPublic = isNewVersionPublic(items.get(itemId));
        FolderVersionCreateModel folderVersion = _folderVersionDAO.folderVersionCreateModel()
            .setIsRoot(newVersionPublic)
            .setName(NEW_ROOT_FOLDER_NAME)
            .setDocumentId(folderId)
            .setVersion(1)
            .setOwner(ownerId)
            .setChangeDate(changeDate);
        folders.put(folderId, folderVersion);
        ChangeCreateModel change = _changeDAO.changeCreateModel()
            .setItemId(itemId)
            .setVersion(1)
            .setFolderVersion(folderVersion.getId());
        if (newVersionPublic) {
          change.setFirstPublishedDate(changeDate);
          publicRoots.add(folderId);
        }
        changes.add(change);
        changesWithTriggers.add(new ChangeWithTriggers(
            folderVersion.getId(),
            itemId,
            1,
            ImmutableSet.of(),
            purpose,
            newVersionPublic,
            ownerId,
            changeDate
        ));
      });
      _folderVersionDAO.insertFolderVersions(folders.values());
      _documentDAO.updateLastVersions(folders.keySet());

      // Only the roots of public items get a last public version; the set may be empty.
      _documentDAO.updateLastPublicVersions(publicRoots.build());
      _changeDAO.insertChanges(changes);
    });
    _transactionSupport.doAfterTransaction(() -> changesWithTriggers.forEach(this::notifyKafka));
  }

  /**
   * Marks the document's current version as deleted in a change that re-versions all its
   * ancestors, so execute leaves it out of the new parent. Deleting a file adds a
   * DeleteFileTrigger; deleting a folder adds none. The callback registered with
   * doAfterTransaction posts the event, notifies the change publisher, removes the document from
   * the DocumentPublisher and publishes the new ancestor versions. Returns the new change id.
   */
  @Override
  public DocumentVersionId deleteDocument(final DocumentId documentId, final PersonId owner) {
    ChangeCreatedResult<DocumentVersionBO> result =
        _transactionSupport.doInTransaction(() -> {
          Instant changeDate = _clock.instant();
          ModifyTreeActions actions = copyParents(ImmutableSet.of(),
              ImmutableSet.of(documentId), owner, changeDate);
          actions.delete(documentId);
          // Read from the old versions, because the deleted document receives no new version. Its
          // kind decides the trigger.
          DocumentVersionBO deletedDocument = actions.getOldDocumentVersion(documentId);
          ImmutableSet<? extends ChangeTrigger> triggers = deletedDocument.accept(
              file -> ImmutableSet.of(new DeleteFileTrigger(documentId)),
              folder -> ImmutableSet.of());
          ChangeWithTriggers createdChange = execute(actions, triggers, null);
          return new ChangeCreatedResult<>(createdChange, deletedDocument);
        });
    ChangeWithTriggers changeWithTriggers = result._changeWithTriggers;
    ImmutableSet<DocumentPublicity> publicities = publicitiesForChange(changeWithTriggers);
    _transactionSupport.doAfterTransaction(() -> {
      _eventBus.post(result._resultValue
          .accept(file -> new FilesDeletedEvent(file.getDocumentId(), file.getId()),
              folder -> new FoldersDeletedEvent(folder.getDocumentId(), folder.getId())));
      notifyKafka(result);
      _documentPublisher.deleteDocument(documentId, publicities);
      publishChangedDocuments(changeWithTriggers);
    });
    DocumentVersionBO deletedDocument = result._resultValue;
    // For a deleted folder, every descendant document is also removed from the DocumentPublisher.
    // getFolderContentsRecursive returns parent-to-child pairs, so the keys of its inverse are all
    // contained versions.
    deletedDocument.accept(
        file -> this,
        folder -> {
          ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children = _documentSupportDAO
              .getFolderContentsRecursive(ImmutableSet.of(folder.getId()));
          ImmutableMap<DocumentVersionId, DocumentId> documentIdsOfChildren = _documentVersionDAO
              .getDocumentIdsOfVersions(children.inverse().keySet());
          documentIdsOfChildren.values()
              .forEach(docId -> _documentPublisher.deleteDocument(docId, publicities));
          return this;
        }
    );
    return changeWithTriggers.getId();
  }

  /**
   * Renames by creating a new version of the file with the unique name. makeUnique resolves the
   * parent from the file's path and applies NameValidation.THROW_EXCEPTION. The trigger takes size
   * and MIME type from the current version.
   */
  @Override
  public FileVersionBO renameFile(final DocumentId fileId, final PersonId owner,
      final String newName) {
    ChangeCreatedResult<DocumentVersionId> result =
        _transactionSupport.doInTransaction(() -> {
          Instant changeDate = _clock.instant();
          ModifyTreeActions actions = copyParents(ImmutableSet.of(), ImmutableSet
              .of(fileId), owner, changeDate);
          String uniqueChildName = actions
              .makeUnique(fileId, newName, NameValidation.THROW_EXCEPTION);
          FileVersionBO currentFile = actions.getOldFileVersion(fileId);
          FileVersionCreateModel newFileVersion = actions
              .newFileVersion(currentFile)
              .setName(uniqueChildName);
          NewFileTrigger newFileTrigger = new NewFileTrigger(
              fileId, newFileVersion.getId(), uniqueChildName,
              currentFile.getFileSize(), currentFile.getMimeType(),
              newFileVersion.getVersion(), owner, changeDate
          );
          ChangeWithTriggers changeWithTriggers = execute(actions, ImmutableSet.of(newFileTrigger), null);

          _eventBus.post(new FilesRenamedEvent(fileId, newFileVersion.getId()));
          return new ChangeCreatedResult<>(changeWithTriggers, newFileVersion.getId());
        });
    notifyKafka(result);
    return loadAndPublishDocument(result._resultValue, FileVersionBO.class, result._changeWithTriggers);
  }

  /**
   * Works like renameFile for a folder. copyParents copies only the folder's ancestors, so
   * newFolderVersion here adds the folder's own new version, and execute carries its children over
   * into it.
   */
  @Override
  public FolderVersionBO renameFolder(final DocumentId folderId, final PersonId owner, final String newName) {
    ChangeCreatedResult<DocumentVersionId> result =
        _transactionSupport.doInTransaction(() -> {
          Instant changeDate = _clock.instant();
          ModifyTreeActions actions = copyParents(ImmutableSet.of(), ImmutableSet.of(folderId), owner, changeDate);
          String uniqueChildName = actions
              .makeUnique(folderId, newName, NameValidation.THROW_EXCEPTION);
          FolderVersionCreateModel newFolderVersion = actions
              .newFolderVersion(actions.getOldFolderVersion(folderId))
              .setName(uniqueChildName);
          NewFolderTrigger newFolderTrigger = new NewFolderTrigger(
              folderId, uniqueChildName, owner, changeDate
          );
          ChangeWithTriggers changeWithTriggers = execute(actions, ImmutableSet.of(newFolderTrigger), null);

          _eventBus.post(new FoldersRenamedEvent(folderId, newFolderVersion.getId()));
          return new ChangeCreatedResult<>(changeWithTriggers, newFolderVersion.getId());
        });
    notifyKafka(result);
    return loadAndPublishDocument(result._resultValue, FolderVersionBO.class, result._changeWithTriggers);
  }

  /**
   * Removes files outright rather than through a change. deleteFiles returns each file's versions,
   * their stored contents are deleted with a transaction log grouped by storage id, and
   * FilesDeletedEvent carries the last listed version of each file. After the transaction each
   * file is removed from both publicity views. No change is created or sent to the change
   * publisher.
   */
  @Override
  public ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(final Set<DocumentId> fileIds) {
    ImmutableListMultimap<DocumentId, FileVersionBO> result = _transactionSupport.doInTransaction(() -> {
      ImmutableListMultimap<DocumentId, FileVersionBO> versions = _documentSupportDAO
          .deleteFiles(fileIds);
      ImmutableListMultimap<StorageId, FileVersionBO> deleteByStorageId = Multimaps.index(versions.values(),
          version -> version.getStorageId());
      _fileStorageService.deleteFilesWithTransactionLog(deleteByStorageId);
      Map<DocumentId, DocumentVersionId> lastVersions = Maps.transformValues(versions.asMap(),
          compose(DocumentVersionBO::getId,
              loadLast -> getLast(loadLast)));
      _eventBus.post(new FilesDeletedEvent(ImmutableMap.copyOf(lastVersions)));
      return versions;
    });
    result.keySet().forEach(
        fileId -> _documentPublisher.deleteDocument(fileId, ImmutableSet.of(DocumentPublicity.PRIVATE, DocumentPublicity.PUBLIC)));

    return result;
  }

  /**
   * Stores the new content inside the transaction and creates the next file version pointing at
   * it. The name is cleaned and made unique, the MIME type comes from name and content, and the
   * extension is derived from both.
   */
  @Override
  public FileVersionBO uploadNewFileVersion(final DocumentId fileId, final ByteSourceWithFilename source,
      final PersonId owner,
      final String purpose) {
    ImmutableMap.Builder<StorageId, ByteSourceWithFilename> mappedSources = ImmutableMap.builder();
    ChangeCreatedResult<DocumentVersionId> result;
    try {
      result =
          _transactionSupport.doInTransaction(() -> {
            Instant changeDate = _clock.instant();
            ModifyTreeActions actions = copyParents(ImmutableSet.of(), ImmutableSet.of(fileId), owner, changeDate);
            String name = actions
                .makeUnique(fileId, source.getFilename(), NameValidation.CLEAN_NAME);
            String mimeType = getMimeTypeFromSource(source.getFilename(),
                source.getByteSource());
            String fileExtension = getFileExtension(source.getFilename(), mimeType);
            StorageId storageId = _fileStorageDAO.store(fileExtension, source.getByteSource());
            mappedSources.put(storageId, source);

            FileVersionCreateModel newFileVersion = actions.newFileVersion(actions.getOldFileVersion(fileId))
                .setFileSize(source.size())
                .setMimeType(mimeType)
                .setStorageId(storageId)
                .setName(name);
            NewFileTrigger newFileTrigger = new NewFileTrigger(
                fileId, newFileVersion.getId(), name, source.size(), mimeType,
                newFileVersion.getVersion(), owner, changeDate
            );
            ChangeWithTriggers changeWithTriggers = execute(actions, ImmutableSet.of(newFileTrigger), purpose);
            DocumentVersionId newVersionId = newFileVersion.getId();

            _eventBus.post(new NewFileVersionUploadedEvent(fileId, newVersionId));
            return new ChangeCreatedResult<>(changeWithTriggers, newVersionId);
          });

    } catch (RuntimeException e) {
      // mappedSources lives outside the lambda, so when the transaction throws after storing, the
      // stored content can still be found and deleted before rethrowing.
      _fileStorageService.deleteFilesSilently(mappedSources.build().keySet());
      throw e;
    }
    notifyKafka(result);
    return loadAndPublishDocument(result._resultValue, FileVersionBO.class, result._changeWithTriggers);
  }

  /**
   * Moves documents under targetFolderId in one change. copyParents re-versions the target and the
   * ancestors of every document. A document whose name clashes in the target gets a new version
   * with the unique name before it is linked. The explicit link is registered before execute,
   * whose carry-over keeps existing links, so the document no longer appears in its old folder.
   * Moving a folder into its own subtree closes a loop in _newParents and raises
   * CycleFoundException.
   */
  @Override
  public void moveToFolder(final DocumentId targetFolderId, final Set<DocumentId> documents, final PersonId personId) {
    final UniqueNameCache uniqueNameCache = _uniqueNameService.forFolder(targetFolderId, NameValidation.CLEAN_NAME);
    Optional<ChangeWithTriggers> result = _transactionSupport.doInTransaction(() -> {
      ModifyTreeActions actions = copyParents(ImmutableSet.of(targetFolderId), documents,
          personId, _clock.instant());
      ImmutableSet<DocumentId> documentsToMove = FluentIterable.from(documents)
          .filter(documentId -> !targetFolderId.equals(actions.getParentFolder(documentId)))
          .toSet();
      // Documents whose parent already is the target are dropped. If none remain, no change is
      // written and nothing is published.
      if (documentsToMove.isEmpty()) {
          return Optional.absent();
      }
      for (DocumentId documentId : documentsToMove) {
        DocumentVersionBO old = actions.getOldDocumentVersion(documentId);
        String currentName = old.getName();
        String newName = uniqueNameCache.makeUnique(documentId, currentName);
        // Only a changed name needs a new version; otherwise the existing version is linked as it
        // is.
        if (!Objects.equals(currentName, newName)) {
          DocumentVersionCreateModel<?> renamedDocument = old.accept(
              actions::newFileVersion,
              actions::newFolderVersion
          );
          renamedDocument.setName(newName);
        }
        actions.addToFolder(targetFolderId, documentId);
      }
      ChangeWithTriggers changeWithTriggers = execute(actions, ImmutableSet.of(), null);

      // The event maps each requested document, moved or not, to its current version id.
      _eventBus.post(new DocumentsMovedEvent(ImmutableMap.copyOf(Maps.filterKeys(actions._byDocumentId,
          documents::contains))));
      return Optional.of(changeWithTriggers);
    });
    if (result.isPresent()) {
      ChangeWithTriggers changeWithTriggers = result.get();
      notifyKafka(changeWithTriggers);
      publishChangedDocuments(changeWithTriggers);
    }
  }

  /**
   * Deep-copies documents into targetFolderId. Each document is resolved with its own
   * PublishedFilter, and the source versions are loaded before the transaction. Top-level copies
   * get names made unique in the target. A breadth-first loop then copies folder contents level by
   * level. queue maps a source folder version to the new folder document that receives its
   * children.
   */
  @Override
  public void copyToFolder(final DocumentId targetFolderId, final Map<DocumentId, PublishedFilter> documents,
      final PersonId personId) {
    if (documents.isEmpty()) {
      return;
    }
    ImmutableBiMap.Builder<DocumentId, DocumentVersionId> lastVersionsBuilder
        = ImmutableBiMap.builder();
    // Runs one last-version lookup per filter value, each with only the documents that asked for
    // it. A filter no document asked for is queried with an empty set.
    for (PublishedFilter filter : PublishedFilter.values()) {
      Set<DocumentId> docs = Maps.filterValues(documents, equalTo(filter)).keySet();
      lastVersionsBuilder.putAll(_documentDAO.getLastVersions(docs, filter));
    }
    ImmutableBiMap<DocumentId, DocumentVersionId> lastVersions = lastVersionsBuilder.build();
    ImmutableMap<DocumentVersionId, DocumentVersionBO> srcDocuments = _documentSupportDAO
        .getDocumentVersionsByIds(lastVersions.values());
    UniqueNameCache uniqueNameCache = _uniqueNameService.forFolder(targetFolderId, NameValidation.CLEAN_NAME);
    ChangeWithTriggers result = _transactionSupport.doInTransaction(() -> {
      ModifyTreeActions actions = copyParents(ImmutableSet.of(targetFolderId),
          ImmutableSet.of(), personId, _clock.instant());
      Map<DocumentVersionId, DocumentId> queue = new HashMap<>();
      CopyVisitor initial = new CopyVisitor(actions, queue, targetFolderId, uniqueNameCache);
      srcDocuments.values().forEach(docVersion -> docVersion.accept(initial));
      // Child names pass through unchanged, because each receiving folder was created empty in
      // this change.
      UniqueNameCache uc = (documentId, name) -> name;
      // Each pass loads the children of every queued source folder in one batch and copies them.
      // Copied folders fill newQueue for the next pass, and the loop ends once a level contains no
      // folders.
      while (!queue.isEmpty()) {
        Map<DocumentVersionId, DocumentId> newQueue = new HashMap<>();
        ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children = _subFolderDAO
            .getSubFoldersByIds(queue.keySet());
        ImmutableMap<DocumentVersionId, DocumentVersionBO> oldChildren = _documentSupportDAO
            .getDocumentVersionsByIds(children.inverse().keySet());
        queue.forEach((parentFolderVersionId, parentFolderId) -> {
          CopyVisitor copyVisitor = new CopyVisitor(actions, newQueue, parentFolderId, uc);
          FluentIterable.from(children.get(parentFolderVersionId))
              .transform(oldChildren::get)
              .forEach(docVersion -> docVersion.accept(copyVisitor));
        });
        queue = newQueue;
      }
      ChangeWithTriggers changeWithTriggers = execute(actions, ImmutableSet.of(), null);
      // getNewFileVersions holds only the hard-copied files, because copyParents adds folder
      // versions only.
      ImmutableMap<DocumentId, DocumentVersionId> newVersions =
          actions.getNewFileVersions().values()
          .stream()
          .collect(toImmutableMap(DocumentVersionCreateModel::getDocumentId,
              DocumentVersionCreateModel::getId));
      _eventBus.post(new FilesCreatedEvent(newVersions));
      return changeWithTriggers;
    });
    notifyKafka(result);
    publishChangedDocuments(result);
  }

  /**
   * Makes the tree of an earlier change current again as a new change. Returns null when the
   * change or the item's newest change is unknown. Returns the newest change itself when it is the
   * one to restore or when the calculator finds nothing different. Otherwise execute builds the
   * change from the calculator's actions, following the newest change. Afterwards the item is
   * republished with the restored change.
   */
  @Override
  public ChangeBO restoreVersion(final DocumentVersionId changeIdToRestore, final PersonId actor, final String purpose) {
    ChangeBO changeToRestore = _changeDAO.getChangesByIds(ImmutableSet.of(changeIdToRestore))
        .get(changeIdToRestore);
    if (changeToRestore == null) {
      return null;
    }
    ItemId itemId = changeToRestore.getItemId();
    ChangeBO newestChange = _changeDAO.getNewestChangePerItem(
        ImmutableSet.of(itemId), PublishedFilter.PUBLISHED_OR_PRIVATE)
        .get(itemId);
    if (newestChange == null) {
      return null;
    }
    DocumentVersionId newestChangeId = newestChange.getId();
    // Restoring the newest change writes nothing.
    if (Objects.equals(newestChangeId, changeIdToRestore)) {
      return newestChange;
    }
    // The change id passed to init is also the id of that change's root folder version, where the
    // comparison starts.
    RestoreVersionCalculator calculator = new RestoreVersionCalculator(newestChangeId, actor, _clock.instant());
    calculator.init(changeIdToRestore).run();
    // No new folder or file version means the historic tree matches the current one.
    if (calculator._result._newFolderVersions.isEmpty() &&
        calculator._result._newFileVersions.isEmpty()) {
      return newestChange;
    }
    ChangeWithTriggers result = _transactionSupport.doInTransaction(() -> {
      ChangeWithTriggers changeWithTriggers = execute(calculator._result, ImmutableSet.of(), purpose);
      _eventBus.post(new DocumentTreeRestoredEvent(itemId));
      return changeWithTriggers;
    });
    notifyKafka(result);
    DocumentVersionId resultId = result.getId();
    // The inserted change is read back; checkNotNull fails if it cannot be found.
    ChangeBO restoredChange = checkNotNull(
        _changeDAO.getChangesByIds(ImmutableSet.of(resultId)).get(resultId));
    ImmutableSet<DocumentPublicity> publicities = restoredChange.isPublic() ?
        ImmutableSet.of(DocumentPublicity.PRIVATE, DocumentPublicity.PUBLIC) :
        ImmutableSet.of(DocumentPublicity.PRIVATE);
    _documentPublisher.publishItems(
        ImmutableSet.of(itemId),
        ImmutableMap.of(itemId, restoredChange),
        publicities
    );
    return restoredChange;
  }

  /**
   * Copies one source document into _parentFolderId. A file becomes a hard copy sharing the source
   * storage id. A folder becomes a new empty folder, and its source version is queued so its
   * contents are copied on the next pass.
   */
  @ParametersAreNonnullByDefault
  private static final class CopyVisitor implements Visitor<Object> {

    private final ModifyTreeActions _actions;
    private final Map<DocumentVersionId, DocumentId> _queue;
    private final DocumentId _parentFolderId;
    private final UniqueNameCache _uc;
    /**
     * The four-argument constructor passes false, so copies get the action's change date rather
     * than the source's.
     */
    private final boolean _preserveChangeDate;

    private CopyVisitor(final ModifyTreeActions actions, final Map<DocumentVersionId, DocumentId> queue,
        final DocumentId parentFolderId, final UniqueNameCache uc) {
      this(actions, queue, parentFolderId, uc, false);
    }

    private CopyVisitor(final ModifyTreeActions actions, final Map<DocumentVersionId, DocumentId> queue,
        final DocumentId parentFolderId, final UniqueNameCache uc, final boolean preserveChangeDate) {
      _actions = actions;
      _queue = queue;
      _parentFolderId = parentFolderId;
      _uc = uc;
      _preserveChangeDate = preserveChangeDate;
    }

    @Override
    public Object visit(final FileVersionBO file) {
      return _actions.hardCopy(_uc, _parentFolderId, file, _preserveChangeDate);
    }

    @Override
    public Object visit(final FolderVersionBO folder) {
      FolderVersionCreateModel newFolder = _actions.createFolder(_uc, _parentFolderId, folder.getName());
      // The key is the source folder version and the value is the new folder document, which the
      // next pass uses as _parentFolderId.
      _queue.put(folder.getId(), newFolder.getDocumentId());
      return this;
    }
  }

  /**
   * Computes a restore by comparing the historic tree with the latest versions of the same
   * documents. It uses Calculator operations that take ids and call back with loaded values. A
   * subtree whose historic version is still the latest is reused untouched. A changed file, or a
   * folder whose name or child document set changed, gets a new version, and every restored
   * document also re-versions its ancestors. The edits collect in _result, an
   * AbstractModifyTreeActions with no old documents.
   */
  @ParametersAreNonnullByDefault
  private final class RestoreVersionCalculator extends Calculator {

    private final AbstractModifyTreeActions _result;
    /**
     * Records each compared historic folder's children. It becomes getOldChildren, so execute
     * links unchanged historic versions under the restored folders.
     */
    private final ImmutableSetMultimap.Builder<DocumentVersionId, DocumentVersionId> _childrens
        = ImmutableSetMultimap.builder();
    private final Operation<DocumentVersionId, DocumentVersionBO> _loadDocuments = forMap(
        _documentSupportDAO::getDocumentVersionsByIds).skipNull();
    private final Operation<DocumentId, DocumentVersionId> _lastVersionsDb
        = forMap(this::getLastVersions).skipNull();
    /**
     * Chains the latest-version lookup with loading, mapping a document id to its current
     * DocumentVersionBO.
     */
    private final Operation<DocumentId, DocumentVersionBO> _lastVersions
        = _lastVersionsDb.combine(_loadDocuments);
    private final Operation<DocumentVersionId, Set<DocumentVersionId>> _subFolders = forSetMultimap(
        _subFolderDAO::getSubFoldersByIds);
    /**
     * Maps a folder version id to its children's ids and then to their loaded versions.
     */
    private final Operation<DocumentVersionId, Map<DocumentVersionId, DocumentVersionBO>> _children
        = (input, consumer) -> _subFolders.call(input, ids -> _loadDocuments.call(ids, consumer));

    RestoreVersionCalculator(final DocumentVersionId newestChangeId,
        final PersonId actor,
        final Instant changeDate) {
      // getLastRoot returns the newest change, so execute numbers and chains the restore after it.
      // getNewFileVersions returns the live map.
      _result = new AbstractModifyTreeActions(ImmutableMap.of(), actor, changeDate) {
        @Override
        DocumentVersionId getLastRoot() {
          return newestChangeId;
        }

        @Override
        SetMultimap<DocumentVersionId, DocumentVersionId> getOldChildren() {
          return _childrens.build();
        }

        @Override
        Map<DocumentId, FileVersionCreateModel> getNewFileVersions() {
          return _newFileVersions;
        }
      };
    }

    @Nonnull
    private ImmutableMap<DocumentId, DocumentVersionId> getLastVersions(
        final Set<DocumentId> docmentIds) {
      return _documentDAO
          .getLastVersions(docmentIds, PublishedFilter.PUBLISHED_OR_PRIVATE);
    }

    /**
     * Starts from the root folder version whose id equals the change to restore; a null load
     * result restores nothing.
     */
    @Nonnull
    RestoreVersionCalculator init(final DocumentVersionId changeIdToRestore) {
      _loadDocuments.call(changeIdToRestore,
          new Consumer<DocumentVersionBO>() {
            @Override
            public void accept(final DocumentVersionBO documentToRestore) {
              if (documentToRestore != null) {
                checkRestore(documentToRestore, RestoreVersionCalculator.this::restoreDocument);
              }
            }
          });
      return this;
    }

    /**
     * Creates a new version from the historic one and points it after the document's current
     * latest version through setNextVersionOf. The replacement is keyed by the historic version
     * id.
     */
    private void restoreDocument(final DocumentVersionBO documentToRestore) {
      _lastVersions
          .call(documentToRestore.getDocumentId(), (DocumentVersionBO lastVersion) -> {
            documentToRestore.accept(
                _result::newFileVersion,
                _result::newFolderVersion
            ).setNextVersionOf(lastVersion);
          });
    }

    /**
     * Looks up the document's latest version and compares the historic version against it.
     */
    private void checkRestore(final DocumentVersionBO documentToRestore,
        final Consumer<DocumentVersionBO> restoreVersionConsumer) {
      _lastVersions.call(
          documentToRestore.getDocumentId(),
          (DocumentVersionBO lastVersion) -> compareToLastVersion(documentToRestore,
              lastVersion, restoreVersionConsumer)
      );
    }

    /**
     * Identical version ids mean the subtree is unchanged. It is skipped here and reused through
     * execute's carry-over.
     */
    private void compareToLastVersion(final DocumentVersionBO documentToRestore,
        final DocumentVersionBO lastVersion, final Consumer<DocumentVersionBO> restoreVersionConsumer) {
      if (Objects.equals(documentToRestore.getId(), lastVersion.getId())) {
        return;
      }
      documentToRestore.accept(new Visitor<Object>() {
        @Override
        public Object visit(final FileVersionBO file) {
          // A file is restored when the latest version is not a file or differs in content.
          if (!(lastVersion instanceof FileVersionBO)
              || !file.contentEquals((FileVersionBO) lastVersion)) {
            restoreVersionConsumer.accept(file);
          }
          return this;
        }

        @Override
        public Object visit(final FolderVersionBO folder) {
          // Loads the children of the historic folder and of its latest version together. The
          // folder itself is restored when its name or its set of child document ids differs.
          _children.call(folder.getId(),
              lastVersion.getId(),
              (children, lastChildren) -> {
                _childrens.putAll(folder.getId(), children.keySet());
                // The folder's restore is wrapped with oneTime and chained after each child's
                // restore, so any restored descendant also restores every ancestor. Example:
                // historic R/A/f where only f's content differs restores f, then R, then A.
                Consumer<DocumentVersionBO> folderConsumer = oneTime(unused ->
                    restoreVersionConsumer.accept(folder)
                );
                ImmutableSet<DocumentId> childrenIds = FluentIterable.from(children.values())
                    .transform(DocumentVersionBO::getDocumentId)
                    .toSet();
                ImmutableSet<DocumentId> lastChildrenIds = FluentIterable.from(
                    lastChildren.values())
                    .transform(DocumentVersionBO::getDocumentId)
                    .toSet();
                if (!Objects.equals(folder.getName(), lastVersion.getName()) ||
                    !Objects.equals(childrenIds, lastChildrenIds)) {
                  folderConsumer.accept(folder);
                }
                Consumer<DocumentVersionBO> consumerForChildren = restoreVersionConsumer.andThen(folderConsumer);
                children.values()
                    .forEach(doc -> checkRestore(doc, consumerForChildren));
              }
          );
          return this;
        }
      });
    }
  }

  /**
   * Actions built by copyParents, with each touched document's root-first path available in
   * _fullPaths. It answers parent lookups and unique names from those paths and reads old children
   * from the sub-folder DAO.
   */
  @ParametersAreNonnullByDefault
  class ModifyTreeActions extends AbstractModifyTreeActions {

    /**
     * Maps a document version id to the versions on its path, root first and the document last. It
     * is a view that looks ids up in oldDocuments, and Functions.forMap throws
     * IllegalArgumentException for an id missing from that map.
     */
    final ListMultimap<DocumentVersionId, DocumentVersionBO> _fullPaths;

    public ModifyTreeActions(
        final ImmutableListMultimap<DocumentVersionId, DocumentVersionId> path,
        final ImmutableMap<DocumentVersionId, DocumentVersionBO> oldDocuments,
        final PersonId owner, final Instant changeDate) {
      super(oldDocuments, owner, changeDate);
      _fullPaths = Multimaps.transformValues((ListMultimap<DocumentVersionId, DocumentVersionId>) path,
          Functions.forMap(oldDocuments));
    }

    /**
     * Return parent document for the passed document id or null, if the folder is the root of
     * path.
     */
    @CheckForNull
    DocumentId getParentFolder(final DocumentId documentId) {
      DocumentVersionId documentVersion = _oldDocumentsById.get(documentId);
      List<DocumentVersionBO> path = _fullPaths.get(documentVersion);
      // Example: path [R, A, f] gives A. A path with a single element, the root, gives null.
      if (path.size() < 2) {
        return null;
      }
      return path.get(path.size() - 2).getDocumentId();
    }

    @Nonnull
    String makeUnique(final DocumentId documentId, final String filename, final NameValidation nameValidation) {
      // checkNotNull makes this throw for the root, which has no parent.
      return _uniqueNameService.forFolder(checkNotNull(getParentFolder(documentId)), nameValidation)
          .makeUnique(documentId, filename);
    }

    @Override
    SetMultimap<DocumentVersionId, DocumentVersionId> getOldChildren() {
      // Only folders on the loaded paths that now have a replacement are asked for their contents;
      // deleted or untouched folders need no carry-over.
      ImmutableSet<DocumentVersionId> ids = FluentIterable
          .from(_fullPaths.values())
          .filter(FolderVersionBO.class)
          .transform(DocumentVersionBO::getId)
          .filter(id -> {
            Optional<DocumentVersionId> parent = _oldToNew.get(id);
            return parent != null && parent.isPresent();
          })
          .toSet();
      return _subFolderDAO.getSubFoldersByIds(ids);
    }

    @Override
    Map<DocumentId, FileVersionCreateModel> getNewFileVersions() {
      // Returns a snapshot copy, unlike the live map of the restore actions.
      return ImmutableMap.copyOf(_newFileVersions);
    }

    @Override
    DocumentVersionId getLastRoot() {
      // Every path starts with the tree root, and getOnlyElement throws unless all paths share one
      // root. execute treats that root's version id as the latest change.
      ImmutableSet<DocumentVersionId> roots = FluentIterable
          .from(_fullPaths.asMap().values())
          .transform(path -> Iterables.get(path, 0).getId())
          .toSet();
      return getOnlyElement(roots);
    }
  }

  /**
   * Accumulates a tree edit for execute: new folder and file versions per document, new
   * child-to-parent links between version ids, and what happened to each replaced or deleted old
   * version. Subclasses supply the last root, the old children to carry over and the new file
   * versions.
   */
  @ParametersAreNonnullByDefault
  abstract class AbstractModifyTreeActions {

    /**
     * Keyed by document id and insertion-ordered; a second version for the same document replaces
     * the first.
     */
    final Map<DocumentId, FolderVersionCreateModel> _newFolderVersions = new LinkedHashMap<>();
    final Map<DocumentId, FileVersionCreateModel> _newFileVersions = new LinkedHashMap<>();
    /**
     * New tree edges from child version id to parent version id. A child gets at most one parent.
     */
    final Map<DocumentVersionId, DocumentVersionId> _newParents = new HashMap<>();
    /**
     * Maps an old version id to its replacement. Optional.absent() marks a deletion, and an id
     * with no entry is untouched.
     */
    final Map<DocumentVersionId, Optional<DocumentVersionId>> _oldToNew = new HashMap<>();
    /**
     * uniqueIndex throws IllegalArgumentException if two old versions belong to one document.
     */
    final ImmutableMap<DocumentId, DocumentVersionBO> _oldDocuments;
    final PersonId _owner;
    final Instant _changeDate;
    /**
     * Snapshot of the old version per document, taken before any new version is added.
     */
    final ImmutableMap<DocumentId, DocumentVersionId> _oldDocumentsById;
    /**
     * Current version per document: it starts at the old version and moves to the new one once
     * that is created.
     */
    final Map<DocumentId, DocumentVersionId> _byDocumentId = new HashMap<>();

    public AbstractModifyTreeActions(
        final ImmutableMap<DocumentVersionId, DocumentVersionBO> oldDocuments,
        final PersonId owner,
        final Instant changeDate) {
      _oldDocuments =
          Maps.uniqueIndex(oldDocuments.values(), DocumentVersionBO::getDocumentId);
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
     * checkNotNull throws for a document this action knows neither from the old paths nor from new
     * versions.
     */
    @Nonnull
    DocumentVersionId getCurrentVersionId(final DocumentId documentId) {
      return checkNotNull(_byDocumentId.get(documentId));
    }

    void addToFolder(final DocumentId folderId, final DocumentId child) {
      addToFolder(getCurrentVersionId(folderId), getCurrentVersionId(child));
    }

    /**
     * The first parent registered for a version wins and later calls for it are ignored, which
     * lets explicit moves survive execute's carry-over. On a new link, the walk up _newParents
     * throws CycleFoundException when it revisits a version, for example A under B after B under
     * A.
     */
    private void addToFolder(final DocumentVersionId folderId, final DocumentVersionId child) {
      DocumentVersionId existing = _newParents.putIfAbsent(child, folderId);
      if (existing == null) {
        Set<DocumentVersionId> known = new HashSet<>();
        for (DocumentVersionId current = child; current != null; current = _newParents
            .get(current)) {
          if (!known.add(current)) {
            throw new CycleFoundException();
          }
        }
      }
    }

    private void addFileVersion(final FileVersionCreateModel createModel) {
      DocumentId fileId = createModel.getDocumentId();
      _byDocumentId.put(fileId, createModel.getId());
      _newFileVersions.put(fileId, createModel);
    }

    /**
     * Maps the replaced old version to the new version id, which execute uses to put the new
     * version where the old one was.
     */
    private void addReplacement(final DocumentVersionId oldId, final DocumentVersionCreateModel<?> createModel) {
      _oldToNew.put(oldId, Optional.of(createModel.getId()));
    }

    void delete(final DocumentVersionId toDelete) {
      _oldToNew.put(toDelete, Optional.absent());
    }

    /**
     * Marks the document's current version as deleted. For a document with no new version yet,
     * that is its old version.
     */
    void delete(final DocumentId toDelete) {
      delete(_byDocumentId.get(toDelete));
    }

    private void addToFolder(final DocumentId folderId, final DocumentVersionCreateModel<?> createModel) {
      addToFolder(getCurrentVersionId(folderId), createModel.getId());
    }

    void newFolder(final DocumentId parent, final FolderVersionCreateModel newFolderVersion) {
      addFolderVersion(newFolderVersion);
      addToFolder(parent, newFolderVersion);
    }

    void newFile(final DocumentId parent, final FileVersionCreateModel newFileVersion) {
      addFileVersion(newFileVersion);
      addToFolder(parent, newFileVersion);
    }

    void replaceFolder(
        final DocumentVersionId oldId,
        final FolderVersionCreateModel createModel) {
      addFolderVersion(createModel);
      addReplacement(oldId, createModel);
    }

    void replaceFile(
        final DocumentVersionId oldId,
        final FileVersionCreateModel createModel) {
      addFileVersion(createModel);
      addReplacement(oldId, createModel);
    }

    /**
     * Copies the old version through newVersionOf with this action's date and owner. A version
     * flagged as root is stored with the flag cleared. The copy is registered as the replacement
     * of the old version.
     */
    @Nonnull
    FolderVersionCreateModel newFolderVersion(final FolderVersionBO folderVersion) {
      FolderVersionCreateModel createModel = _folderVersionDAO.folderVersionCreateModel()
          .newVersionOf(folderVersion)
          .setChangeDate(_changeDate)
          .setOwner(_owner);
      if (folderVersion.isRoot()) {
        createModel.setIsRoot(false);
      }
      replaceFolder(folderVersion.getId(), createModel);
      return createModel;
    }

    @Nonnull
    FileVersionCreateModel newFileVersion(final FileVersionBO fileVersion) {
      FileVersionCreateModel createModel = _fileVersionDAO.fileVersionCreateModel()
          .newVersionOf(fileVersion)
          .setOwner(_owner)
          .setChangeDate(_changeDate);
      replaceFile(fileVersion.getId(), createModel);
      return createModel;
    }

    /**
     * Like newFileVersion, but with a version id chosen by the caller.
     */
    @Nonnull
    FileVersionCreateModel newFileVersionForImport(final FileVersionBO fileVersion, final DocumentVersionId versionId) {
      FileVersionCreateModel createModel = _fileVersionDAO.fileVersionCreateModel(versionId)
          .newVersionOf(fileVersion)
          .setOwner(_owner)
          .setChangeDate(_changeDate);
      replaceFile(fileVersion.getId(), createModel);
      return createModel;
    }

    @Nonnull
    FileVersionBO getOldFileVersion(final DocumentId fileId) {
      return (FileVersionBO) getOldDocumentVersion(fileId);
    }

    @Nonnull
    FolderVersionBO getOldFolderVersion(final DocumentId folderId) {
      return (FolderVersionBO) getOldDocumentVersion(folderId);
    }

    /**
     * checkNotNull throws for documents outside the loaded paths. The typed getters above cast the
     * result and throw ClassCastException on the wrong kind.
     */
    @Nonnull
    DocumentVersionBO getOldDocumentVersion(final DocumentId documentId) {
      return checkNotNull(_oldDocuments.get(documentId));
    }

    /**
     * Creates a new folder document at version 1, with a name made unique by the cache, and links
     * it under the current version of targetFolderId.
     */
    @Nonnull
    FolderVersionCreateModel createFolder(
        final UniqueNameService.UniqueNameCache uniqueNameCache,
        final DocumentId targetFolderId,
        final String name) {
      DocumentId newFolderId = _folderDAO.createNewFolder();
      FolderVersionCreateModel newFolderVersion = _folderVersionDAO
          .folderVersionCreateModel()
          .setVersion(1)
          .setDocumentId(newFolderId)
          .setName(uniqueNameCache.makeUnique(newFolderId, name))
          .setOwner(_owner)
          .setChangeDate(_changeDate);
      newFolder(targetFolderId, newFolderVersion);
      return newFolderVersion;
    }

    /**
     * Copies a file as a new document at version 1 that points at the same storage id, so the
     * content is shared, not duplicated. The change date is the source's when preserveChangeDate
     * is set, otherwise the action's.
     */
    @Nonnull
    FileVersionCreateModel hardCopy(
        final UniqueNameService.UniqueNameCache uniqueNameCache,
        final DocumentId targetFolderId,
        final FileVersionBO file, final boolean preserveChangeDate) {
      DocumentId fileId = _fileDAO.createNewFile();
      StorageId storageId = file.getStorageId();
      FileVersionCreateModel newFileVersion = _fileVersionDAO.fileVersionCreateModel()
          .setDeleted(false)
          .setDocumentId(fileId)
          .setFileSize(file.getFileSize())
          .setMimeType(file.getMimeType())
          .setStorageId(storageId)
          .setName(uniqueNameCache.makeUnique(fileId, file.getName()))
          .setVersion(1)
          .setOwner(_owner);
      if (preserveChangeDate) {
        newFileVersion.setChangeDate(file.getChangeDate());
      } else {
        newFileVersion.setChangeDate(_changeDate);
      }
      newFile(targetFolderId, newFileVersion);
      return newFileVersion;
    }

    /**
     * Version id of the root folder of the latest change, which execute loads as the change to
     * follow.
     */
    @Nonnull
    abstract DocumentVersionId getLastRoot();

    /**
     * Pairs of old folder version and old child version, for folders that received new versions.
     */
    @Nonnull
    abstract SetMultimap<DocumentVersionId, DocumentVersionId> getOldChildren();

    /**
     * New file versions keyed by document id.
     */
    @Nonnull
    abstract Map<DocumentId, FileVersionCreateModel> getNewFileVersions();
  }

  /**
   * Pairs the created change with the value a method returns to its caller; checkNotNull rejects a
   * null value.
   */
  @ParametersAreNonnullByDefault
  private static final class ChangeCreatedResult<T> {

    final T _resultValue;
    final ChangeWithTriggers _changeWithTriggers;

    private ChangeCreatedResult(final ChangeWithTriggers changeWithTriggers, final T resultValue) {
      _changeWithTriggers = changeWithTriggers;
      _resultValue = checkNotNull(resultValue);
    }

  }
}
