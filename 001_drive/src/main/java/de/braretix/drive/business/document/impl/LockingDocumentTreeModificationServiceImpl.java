/*
 * Wraps a non-locking delegate so that most tree changes run inside
 * ItemLockService.acquireAndExecute, keyed on one id per call. That id is the parent folder for
 * additions, the document itself for delete, rename and upload, the version for restore, and the
 * target folder for move and copy. Each lambda calls the matching delegate method, and its result
 * is passed back to the caller. createRootFolders and rollbackFiles skip the lock service and go
 * straight to the delegate.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
@Observed
public class LockingDocumentTreeModificationServiceImpl implements DocumentTreeModificationService {

    /**
     * Does all the real work; every method ends in a call to it, with or without the lock service
     * around it.
     */
    private final NonLockingDocumentTreeModificationService _delegate;
    /**
     * Supplies acquireAndExecute, which takes an item id and a value-returning lambda and hands
     * back that lambda's result.
     */
    private final ItemLockService _itemLockService;

    @Autowired
    public LockingDocumentTreeModificationServiceImpl(
            final NonLockingDocumentTreeModificationService delegate,
            final ItemLockService itemLockService) {
        _delegate = delegate;
        _itemLockService = itemLockService;
    }

    /**
     * Goes to the delegate directly; no lock is requested for root folder creation.
     */
    @Override
    public void createRootFolders(final Map<ItemId, PersonId> owner, final String purpose) {
        _delegate.createRootFolders(owner, purpose);
    }

    /**
     * Also unlocked; the set of file ids is handed to the delegate as is.
     */
    @Override
    public ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(final Set<DocumentId> fileIds) {
        return _delegate.rollbackFiles(fileIds);
    }

    /**
     * The key is the parent folder, not the new child, which has no id yet.
     */
    @Override
    public FolderVersionBO addSubFolder(final DocumentId parent, final String childName, final PersonId owner) {
        return _itemLockService.acquireAndExecute(parent,
                () -> _delegate.addSubFolder(parent, childName, owner));
    }

    /**
     * One acquisition on the parent covers the whole batch of sources, rather than one per file.
     */
    @Override
    public ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(final DocumentId parent,
                                                                            final Iterable<ByteSourceWithFilename> sources,
                                                                            final PersonId owner,
                                                                            final String purpose, final NameValidation nameValidation) {
        return _itemLockService.acquireAndExecute(parent,
                () -> _delegate.addFiles(parent, sources, owner, purpose, nameValidation));
    }

    @Override
    public DocumentVersionId addEmptyFile(final DocumentId parent, final String name,
                                          final PersonId owner,
                                          final String purpose, final NameValidation nameValidation) {
        return _itemLockService.acquireAndExecute(parent,
                () -> _delegate.addEmptyFile(parent, name, owner, purpose, nameValidation));
    }

    @Override
    public ImmutableMap<StorageId, FileVersionBO> addFileInfos(final DocumentId parent,
                                                               final Iterable<FileInfo> sources,
                                                               final PersonId owner, final String purpose) {
        return _itemLockService.acquireAndExecute(parent,
                () -> _delegate.addFileInfos(parent, sources, owner, purpose));
    }

    /**
     * Keyed on the deleted document's own id; its parent folder id is not passed to the lock
     * service here.
     */
    @Override
    public DocumentVersionId deleteDocument(final DocumentId documentId, final PersonId owner) {
        return _itemLockService.acquireAndExecute(documentId,
                () -> _delegate.deleteDocument(documentId, owner));
    }

    /**
     * Keyed on the file's id; the folder holding it, where name clashes would arise, is not locked
     * here.
     */
    @Override
    public FileVersionBO renameFile(final DocumentId fileId, final PersonId personId, final String newName) {
        return _itemLockService.acquireAndExecute(fileId,
                () -> _delegate.renameFile(fileId, personId, newName));
    }

    @Override
    public FolderVersionBO renameFolder(final DocumentId folderId, final PersonId personId, final String newName) {
        return _itemLockService.acquireAndExecute(folderId,
                () -> _delegate.renameFolder(folderId, personId, newName));
    }

    @Override
    public FileVersionBO uploadNewFileVersion(final DocumentId fileId,
                                              final ByteSourceWithFilename source, final PersonId owner,
                                              final String purpose) {
        // The new version is uploaded under the file's own id.
        return _itemLockService.acquireAndExecute(fileId,
                () -> _delegate.uploadNewFileVersion(fileId, source, owner, purpose));
    }

    /**
     * The key is a DocumentVersionId, not a DocumentId. The delegate's result is wrapped with
     * Optional.fromNullable so the lambda always yields an Optional even if the delegate returns
     * null. orNull unwraps it, so callers still get null in that case.
     */
    @Override
    public ChangeBO restoreVersion(final DocumentVersionId change, final PersonId actor, final String purpose) {
        return _itemLockService.<Optional<ChangeBO>>acquireAndExecute(change,
                () -> Optional.fromNullable(_delegate.restoreVersion(change, actor, purpose)))
                .orNull();
    }

    /**
     * Only the target folder id is given to the lock service; the moved documents and their
     * current folders are not. The lambda returns this only because acquireAndExecute needs a
     * result, and the method discards it.
     */
    @Override
    public void moveToFolder(final DocumentId targetFolderId, final Set<DocumentId> documents, final PersonId personId) {
        _itemLockService.<LockingDocumentTreeModificationServiceImpl>acquireAndExecute(targetFolderId, () -> {
            _delegate.moveToFolder(targetFolderId, documents, personId);
            return this;
        });
    }

    /**
     * Same shape as moveToFolder: keyed on the target folder, and this is returned only to satisfy
     * the value-returning lambda.
     */
    @Override
    public void copyToFolder(final DocumentId targetFolderId, final Map<DocumentId, PublishedFilter> documents,
                             final PersonId personId) {
        _itemLockService.<LockingDocumentTreeModificationServiceImpl>acquireAndExecute(targetFolderId, () -> {
            _delegate.copyToFolder(targetFolderId, documents, personId);
            return this;
        });
    }

}
