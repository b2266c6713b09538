/*
 * Compacts the change history of chat items. For each item with at least 15 changes, it holds a
 * per-item lock and works inside one transaction. There it builds a new root folder version and
 * change (CNew) from the newest change, moves the current document versions onto it and deletes
 * the intermediate changes with their folder, subfolder and document versions. Deleting storage
 * files and publishing the removed changes are returned as Runnables and run only after the
 * transaction call returns. A failing item is logged and counted so the run goes on, and slow
 * items are reported at the end.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimaps;

import de.braretix.drive.business.change.DriveChangePublisher;
import de.braretix.drive.business.change.HistoryCompactorService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.file.FileStorageService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.change.ChangeCreateModel;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.folder.FolderVersionCreateModel;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
@SuppressWarnings("ClassNamePrefixedWithPackageName")
public class HistoryCompactorServiceImpl implements HistoryCompactorService
{
    private static final Logger LOG = LoggerFactory.getLogger(HistoryCompactorServiceImpl.class);
    /**
     * Change lookups use both published and private versions, so the newest and initial changes
     * are found even when a version is not public.
     */
    private static final PublishedFilter ALL_VERSIONS = PublishedFilter.PUBLISHED_OR_PRIVATE;

    /**
     * Elapsed time is truncated to whole seconds, so an item taking 5.9 s is stored as 5 and still
     * reported, while 4.9 s becomes 4 and is not.
     */
    private static final int SLOW_ITEM_THRESHOLD_IN_S = 5;

    @Nonnull private final ItemDAO _itemDAO;

    @Nonnull private final ChangeDAO _changeDAO;

    @Nonnull private final FolderVersionDAO _folderVersionDAO;

    @Nonnull private final SubFolderDAO _subFolderDAO;

    @Nonnull private final DocumentSupportDAO _documentSupportDAO;

    @Nonnull private final DocumentVersionDAO _documentVersionDAO;

    @Nonnull private final DocumentDAO _documentDAO;

    @Nonnull private final FileStorageService _fileStorageService;

    @Nonnull private final TransactionSupport _transactionSupport;
    @Nonnull private final ItemLockService _itemLockService;
    @Nonnull private final DriveChangePublisher _driveChangePublisher;

    /**
     * Supplies the change date of the new root folder version built in createCNew.
     */
    @Nonnull private final Clock _clock;

    @Autowired
    public HistoryCompactorServiceImpl(
        final ItemDAO itemDAO,
        final ChangeDAO changeDAO,
        final FolderVersionDAO folderVersionDAO,
        final SubFolderDAO subFolderDAO,
        final DocumentSupportDAO documentService,
        final DocumentVersionDAO documentVersionDAO,
        final DocumentDAO documentDAO,
        final FileStorageService fileStorageService,
        final TransactionSupport transactionSupport,
        final ItemLockService itemLockService,
        final DriveChangePublisher driveChangePublisher,
        final Clock clock)
    {
        _itemDAO = itemDAO;
        _changeDAO = changeDAO;
        _folderVersionDAO = folderVersionDAO;
        _subFolderDAO = subFolderDAO;
        _documentSupportDAO = documentService;
        _documentVersionDAO = documentVersionDAO;
        _documentDAO = documentDAO;
        _fileStorageService = fileStorageService;
        _transactionSupport = transactionSupport;
        _itemLockService = itemLockService;
        _driveChangePublisher = driveChangePublisher;
        _clock = clock;
    }

    @Override
    public void compactAllItems() {
        // Atomic holders let the callback lambda below update counters that must be effectively
        // final.
        final AtomicInteger itemsWithError = new AtomicInteger();
        final AtomicInteger itemsTotal = new AtomicInteger();
        final Map<ItemId, Long> slowItems = new HashMap<>();
        final Stopwatch totalDuration = Stopwatch.createStarted();

        // Only chat items are compacted; items of other types are never visited.
        final Set<ItemType> typesToCompact = Set.of(ItemType.CHAT);
        for (ItemType itemType : typesToCompact) {
            LOG.info("Start compacting all items of type {}.", itemType);
            // Created once per type and restarted after every item, so each reading covers one
            // callback, including the wait for the item lock.
            final Stopwatch itemDuration = Stopwatch.createStarted();
            // Only items with at least 15 changes are passed to the callback.
            _itemDAO.forEachItemOfTypeWithAtLeastNChanges(itemType,
                15,
                itemId -> {
                    itemsTotal.incrementAndGet();
                    try {
                        lockAndProcess(itemId);
                    } catch (final RuntimeException e) {
                        // Catch every exception, to continue with following items,
                        // even if one item throws an exception.
                        itemsWithError.incrementAndGet();
                        LOG.error("Compressing item '" + itemId + "' throw an exception. Continue with next item.", e);
                    }
                    // Measured after the try/catch, so a failed item can also be recorded as slow.
                    final long itemProcessingTime = itemDuration.elapsed(TimeUnit.SECONDS);
                    if (itemProcessingTime >= SLOW_ITEM_THRESHOLD_IN_S) {
                        slowItems.put(itemId, itemProcessingTime);
                    }
                    itemDuration.reset().start();
                });
        }

        // Truncated to whole minutes, so a run of 59 seconds logs 0.
        final long totalProcessingTime = totalDuration.elapsed(TimeUnit.MINUTES);
        LOG.info(
            "Finished compacting {} items. Took {} minutes. {} caused exceptions.",
            itemsTotal.get(),
            totalProcessingTime,
            itemsWithError.get()
        );

        if (!slowItems.isEmpty()) {
            LOG.info("{} items took more than {}s.", slowItems.size(), SLOW_ITEM_THRESHOLD_IN_S);
            LOG.info("Items (ItemId -> Processing time in s): {}", slowItems);
        }
    }

    @VisibleForTesting
    void lockAndProcess(final ItemId itemId) {
        // The item is processed only while its lock is held. Returning this just satisfies the
        // value-returning callback, and the result is ignored.
        _itemLockService.acquireAndExecute(itemId,
            () -> {
                process(itemId);
                return this;
            });
    }

    private void process(final ItemId itemId) {
        final Set<ItemId> itemAsSet = Set.of(itemId);
        // If no item is found, itemBO is null and compaction still goes ahead; only an existing
        // item whose new version is not public is skipped.
        final ItemBO itemBO = _itemDAO.getItems(itemAsSet).get(itemId);
        if (itemBO != null && !itemBO.isNewVersionPublic()) {
            //update is still private, the version will be removed or published
            //if published-> the new version CNew will be generated anyway
            //Private versions cannot be compacted!
            return;
        }
        final ChangeBO latestChange = _changeDAO.getNewestChangePerItem(itemAsSet, ALL_VERSIONS).get(itemId);
        final ChangeBO initialChange = _changeDAO.getInitialChangePerItem(itemAsSet, ALL_VERSIONS).get(itemId);
        // Without both ends of the history there is no range to compact, so the item is left
        // untouched.
        if (latestChange == null || initialChange == null) {
            LOG.error("latestChange or initialChange are null for item '{}'", itemId.getValue());
            return;
        }
        final DocumentVersionId cLatestId = latestChange.getDocumentVersionId();
        final DocumentVersionId cInitialId = initialChange.getDocumentVersionId();
        // All database work below commits or fails as one unit. The callbacks it returns touch
        // storage and publishing, so they run only once this call has returned; if it throws, they
        // never run.
        final ImmutableList<Runnable> postTransactionActions = _transactionSupport.doInTransaction(() -> {
            final ImmutableList.Builder<Runnable> callbacks = ImmutableList.builder();
            // Changes are identified by their root folder version id, so cNewId names both the new
            // folder version and the new change.
            final DocumentVersionId cNewId = createCNew(latestChange);

            // Moves the parent links of the latest change to CNew. This must come first, because
            // prepareItemForCompaction reads the documents in CNew's folder.
            _subFolderDAO.updateParentRelationshipForChange(cLatestId, cNewId);
            final Set<DocumentVersionId> obsoleteChanges = prepareItemForCompaction(cInitialId, cLatestId, cNewId);

            final Runnable deleteDocumentsFromStorageServer =
                deleteDocumentsIntroducedInChanges(obsoleteChanges);
            callbacks.add(deleteDocumentsFromStorageServer);
            // Removes the latest change's non-root subfolder versions; its root folder version is
            // kept.
            deleteObsoleteSubFolderVersions(cLatestId);
            final Runnable sendDeletedChangesToKafka =
                deleteObsoleteChanges(obsoleteChanges);
            callbacks.add(sendDeletedChangesToKafka);
            // Drops documents left with no versions by the deletions above.
            _documentDAO.deleteAllWithoutVersions();
            // and insert again unchanged parents
            _subFolderDAO.insertParentRelationshipForDocumentsInChange(cLatestId);
            // Restores the last-version links that were unlinked in deleteObsoleteChanges and
            // deleteObsoleteSubFolderVersions.
            _documentDAO.repairMissingLastPublicVersionLink();
            _documentDAO.repairMissingLastVersionLink();
            return callbacks.build();
        });
        // Runs file deletion first, then publishing; an exception from either propagates to
        // compactAllItems and counts the item as failed.
        postTransactionActions.forEach(Runnable::run);
    }

    @Nonnull
    private Runnable deleteObsoleteChanges(final Set<DocumentVersionId> obsoleteChanges) {
        // Groups the obsolete change ids by item for the removal event. They are read before the
        // document versions are deleted below.
        final ImmutableSetMultimap.Builder<ItemId, DocumentVersionId> changesPerItem = ImmutableSetMultimap.builder();
        _documentVersionDAO.getItemIdsOfDocumentVersions(obsoleteChanges)
            .forEach((documentVersionId, item) -> changesPerItem.put(item, documentVersionId));
        _changeDAO.deleteChanges(obsoleteChanges);
        _folderVersionDAO.deleteIntroducedByChanges(obsoleteChanges);
        // Document links to last versions inside these changes are cleared before those versions
        // are deleted.
        _documentDAO.unlinkLastPublishedVersionUpdatedByChanges(obsoleteChanges);
        _documentDAO.unlinkLastVersionUpdatedByChanges(obsoleteChanges);
        _documentVersionDAO.deleteIntroducedByChanges(obsoleteChanges);
        // Publishing is deferred so removals are announced only after the database work is done.
        return () -> _driveChangePublisher.publishRemovedChange(changesPerItem.build());
    }

    @Nonnull
    private Set<DocumentVersionId> prepareItemForCompaction(
        final DocumentVersionId cInitialId,
        final DocumentVersionId cLatestId,
        final DocumentVersionId cNewId) {
        //get all latest versions of all documents currently in this folder
        final Map<DocumentId, DocumentVersionId> documentsInCurrentVersion =
            _subFolderDAO.getAllDocumentsWithLatestVersionInFolder(cNewId);

        final ImmutableSet<DocumentVersionId> obsoleteChanges;
        // Non-empty means CNew's folder holds documents whose latest versions must be moved onto
        // it.
        if (!documentsInCurrentVersion.isEmpty()) {
            obsoleteChanges = _changeDAO.getIntermediateChanges(cInitialId, cLatestId);
            //move all current latest versions to the new change
            final Set<DocumentVersionId> setOfLatestVersions = Set.copyOf(documentsInCurrentVersion.values());
            // The current latest version of each document now belongs to CNew.
            _documentVersionDAO.moveVersionsToTargetChange(setOfLatestVersions, cNewId);

            //all intermediate elements will be removed, updated folders will be added again after this operation!
            _subFolderDAO.deleteByParentIntroducedInChange(obsoleteChanges);
            //move all versions with change smaller than documentsInCurrentVersion to cLatestId
            _documentVersionDAO.moveOtherVersionsToTargetChange(documentsInCurrentVersion, cLatestId);
        } else {
            //if there is no latest version for this folder, which is common if the folder version was not updated, we use cNewId
            obsoleteChanges = _changeDAO.getIntermediateChanges(cInitialId, cNewId);
        }
        return obsoleteChanges;
    }

    @Nonnull
    private DocumentVersionId createCNew(final ChangeBO lastChange) {
        final DocumentVersionId lastChangeId = lastChange.getDocumentVersionId();
        final Set<DocumentVersionId> lastChangeAsSet = Collections.singleton(lastChangeId);
        // Throws NullPointerException if the latest change has no document version or folder
        // version. Inside the transaction this aborts the item, and compactAllItems counts it as
        // an error.
        final DocumentVersionBO lastRootFolder = Preconditions.checkNotNull(
            _documentSupportDAO.getDocumentVersionsByIds(lastChangeAsSet).get(lastChangeId));
        //TODO use the latest not deleted version
        final FolderVersionBO lastRootFolderBO = Preconditions.checkNotNull(
            _folderVersionDAO.getFolderVersionsByIds(lastChangeAsSet).get(lastChangeId));
        //TODO Exclude folders which only contain deleted documents
        final FolderVersionCreateModel folderVersion = _folderVersionDAO
            .folderVersionCreateModel()
            .newVersionOf(lastRootFolderBO)
            .setOwner(lastRootFolder.getOwner())
            .setChangeDate(_clock.instant())
            .setIsRoot(true);
        // Inserted before the change, because the change below references this folder version's
        // id.
        _folderVersionDAO.insertFolderVersions(Set.of(folderVersion));

        final ChangeCreateModel change = _changeDAO
            .changeCreateModel()
            .newVersionOf(lastChange)
            .setFolderVersion(folderVersion.getId())
            .setFirstPublishedDate(Instant.now());
        _changeDAO.insertChanges(Set.of(change));
        return folderVersion.getId();
    }

    /**
     * Called with the latest change id, after its parent links have already been moved to CNew.
     */
    private void deleteObsoleteSubFolderVersions(final DocumentVersionId cOldId) {
        final Set<DocumentVersionId> cOldAsSet = Collections.singleton(cOldId);
        _documentDAO.unlinkLastPublishedVersionUpdatedByChanges(cOldAsSet);
        _documentDAO.unlinkLastVersionUpdatedByChanges(cOldAsSet);
        // Collects only non-root folder versions of the change; the root one stays.
        final Set<DocumentVersionId> folderVersions = _folderVersionDAO
            .getFolderVersionsByChangeIds(cOldAsSet)
            .values()
            .stream()
            .filter(Predicate.not(DocumentVersionBO::isRoot))
            .map(DocumentVersionBO::getId)
            .collect(Collectors.toUnmodifiableSet());
        // Relation rows are deleted first, by parent and then by child, so none still point at the
        // folder versions deleted last.
        _subFolderDAO.deleteByParentIntroducedInChange(cOldAsSet);
        _subFolderDAO.deleteByChildIds(folderVersions);
        _folderVersionDAO.deleteByIds(folderVersions);
    }

    @Nonnull
    private Runnable deleteDocumentsIntroducedInChanges(final Set<DocumentVersionId> obsoleteChanges) {
        // The documents introduced in the obsolete changes are the ones deleted below.
        final Set<DocumentId> deletedDocuments = _documentVersionDAO.getDocumentsByChangeIds(obsoleteChanges);
        LOG.debug("Number of deleted documents found {}", deletedDocuments);
        // Delete all obsolete files, we can delete them as they are not needed anymore
        final ImmutableCollection<FileVersionBO> deletedFiles = _documentSupportDAO.deleteFiles(deletedDocuments).values();
        // folder versions can be ignored, they were already deleted, we try it here anyway
        _documentSupportDAO.deleteFolders(deletedDocuments);
        // Groups files by storage id for the storage service. Guava's Multimaps.index rejects a
        // null key, so a file without a storage id makes this callback throw.
        return () -> _fileStorageService.deleteFilesWithTransactionLog(
            Multimaps.index(deletedFiles, FileVersionBO::getStorageId));
    }

}
