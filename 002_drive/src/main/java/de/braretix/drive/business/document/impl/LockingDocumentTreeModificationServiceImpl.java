/*
 * Implements DocumentTreeModificationService by forwarding each call to a
 * NonLockingDocumentTreeModificationService delegate. Most modifying calls are wrapped in
 * _itemLockService.acquireAndExecute, so the delegate runs inside the supplied callback and its
 * result comes back unchanged. The id handed to the lock service picks the item: the parent folder
 * for additions, the document itself for delete, rename and new versions, the target folder for
 * move and copy, and the target version for merge. Root folder creation, rollback and both
 * migration methods call the delegate directly, without the lock service.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentMigrationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Performs the modifications while holding a lock on the affected item.
 */
@Observed
@Service
public class LockingDocumentTreeModificationServiceImpl implements
    DocumentTreeModificationService {

  /**
   * Carries the real logic; its interface expects callers to lock the affected items, which the
   * wrapped methods here do.
   */
  private final NonLockingDocumentTreeModificationService _delegate;
  /**
   * Runs each wrapped delegate call as a callback keyed by one item id and hands the callback's
   * return value back.
   */
  private final ItemLockService _itemLockService;


  /**
   * Spring injects the implementation of the package-private
   * NonLockingDocumentTreeModificationService interface.
   */
  @Autowired
  public LockingDocumentTreeModificationServiceImpl(
      final NonLockingDocumentTreeModificationService delegate,
      final ItemLockService itemLockService) {
    _delegate = delegate;
    _itemLockService = itemLockService;
  }


  @Override
  public void createRootFolders(final Map<ItemId, PersonId> owner) {
    // Forwarded without any lock; the map can hold several items, while every acquireAndExecute
    // call in this class takes a single id.
    _delegate.createRootFolders(owner);
  }


  @Override
  public ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(
      final Set<DocumentId> fileIds) {

    // runs without a lock
    return _delegate.rollbackFiles(fileIds);
  }


  @Override
  public FolderVersionBO addSubFolder(final DocumentId parent,
      final String childName, final PersonId owner) {

    // The lock is keyed by the parent, since the new child has no id before the delegate creates
    // it.
    return _itemLockService.acquireAndExecute(parent,
        () -> _delegate.addSubFolder(parent, childName, owner));
  }


  @Override
  public ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(
      final DocumentId parent, final Iterable<ByteSourceWithFilename> sources,
      final PersonId owner, final NameValidation nameValidation) {

    // One lock acquisition on the parent covers the whole batch, so all sources are added within a
    // single callback.
    return _itemLockService.acquireAndExecute(parent,
        () -> _delegate.addFiles(parent, sources, owner, nameValidation));
  }


  @Override
  public DocumentVersionId addEmptyFile(final DocumentId parent,
      final String name, final PersonId owner,
      final NameValidation nameValidation) {

    return _itemLockService.acquireAndExecute(parent,
        () -> _delegate.addEmptyFile(parent, name, owner, nameValidation));
  }


  @Override
  public ImmutableMap<StorageId, FileVersionBO> addFileInfos(
      final DocumentId parent,
      final Iterable<FileInfo> sources, final PersonId owner) {

    return _itemLockService.acquireAndExecute(parent,
        () -> _delegate.addFileInfos(parent, sources, owner));
  }


  @Override
  public DocumentVersionId deleteDocument(final DocumentId documentId,
      final PersonId owner) {

    // Locked on the document being deleted, not on its parent folder.
    return _itemLockService.acquireAndExecute(documentId,
        () -> _delegate.deleteDocument(documentId, owner));
  }


  @Override
  public FileVersionBO renameFile(final DocumentId fileId,
      final PersonId personId, final String newName) {

    // Only the file's own id goes to the lock service; its parent folder is not locked here.
    return _itemLockService.acquireAndExecute(fileId,
        () -> _delegate.renameFile(fileId, personId, newName));
  }


  @Override
  public FolderVersionBO renameFolder(final DocumentId folderId,
      final PersonId personId, final String newName) {

    return _itemLockService.acquireAndExecute(folderId,
        () -> _delegate.renameFolder(folderId, personId, newName));
  }


  @Override
  public FileVersionBO uploadNewFileVersion(final DocumentId fileId,
      final ByteSourceWithFilename source, final PersonId owner) {

    // Keyed by the file that receives the new version.
    return _itemLockService.acquireAndExecute(fileId,
        () -> _delegate.uploadNewFileVersion(fileId, source, owner));
  }


  @Override
  public void moveToFolder(final DocumentId targetFolderId,
      final Set<DocumentId> documents, final PersonId personId) {

    // Only the target folder goes to the lock service; the moved documents and the folders they
    // leave are not locked by this class.
    _itemLockService.acquireAndExecute(targetFolderId, () -> {
      _delegate.moveToFolder(targetFolderId, documents, personId);
      return this;// this is just a hack, we want to return void
    });
  }


  @Override
  public Set<DocumentId> copyToFolder(final DocumentId targetFolderId,
      final Set<DocumentId> documents, final PersonId personId) {

    // Same locking as moveToFolder, with the delegate's set of ids returned.
    return _itemLockService.acquireAndExecute(targetFolderId,
        () -> _delegate.copyToFolder(targetFolderId, documents, personId));
  }


  @Override
  public DocumentVersionId addNewFileFromMigration(final DocumentMigrationService.MigrationFile file,
      final StorageId storageId, final DocumentId parentFolderId,
      final Consumer<Runnable> afterCommitCallbackConsumer) {
    // Migration imports skip the lock service; the after-commit callback consumer is passed
    // through as given.
    return _delegate.addNewFileFromMigration(file, storageId, parentFolderId, afterCommitCallbackConsumer);
  }


  @Override
  public DocumentVersionId addNewFileVersionFromMigration(final DocumentMigrationService.MigrationFile file,
      final StorageId storageId, final DocumentId parentFolderId,
      final Consumer<Runnable> afterCommitCallbackConsumer) {
    return _delegate.addNewFileVersionFromMigration(file, storageId, parentFolderId, afterCommitCallbackConsumer);
  }


  @Override
  public void merge(final DocumentVersionId fromSourceChange, final DocumentVersionId intoTargetChange) {
    // Keyed by the DocumentVersionId of the merge target rather than a DocumentId; the source
    // change is not locked.
    _itemLockService.acquireAndExecute(intoTargetChange, () -> {
      _delegate.merge(fromSourceChange, intoTargetChange);
      // The callback has to return a value, so this is returned and then discarded, because the
      // delegate's merge returns nothing.
      return this;
    });
  }
}
