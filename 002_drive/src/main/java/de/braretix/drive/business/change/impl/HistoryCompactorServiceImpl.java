/*
 * Compacts the change history of items so that each compacted item keeps its initial change plus
 * one new root change that holds the latest state. compactAllItems walks every CHAT item with at
 * least 15 changes and hands each one to lockAndProcess, which runs process while holding that
 * item's lock. process builds the new change from the newest one, moves the surviving document
 * versions onto it and deletes the intermediate changes with their folder versions, document
 * versions, documents and files, all inside one transaction. Removing the stored file contents is
 * returned from the transaction as a callback and runs only after the transaction returns
 * normally.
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

import de.braretix.drive.business.change.HistoryCompactorService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.file.FileStorageService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HistoryCompactorServiceImpl implements HistoryCompactorService
{
    private static final Logger LOG = LoggerFactory.getLogger(HistoryCompactorServiceImpl.class);
    /**
     * Items whose recorded processing time reaches this many seconds are collected and listed in
     * the summary log at the end of a run.
     */
    private static final int SLOW_ITEM_THRESHOLD_IN_S = 5;

    private final ItemDAO _itemDAO;
    private final ChangeDAO _changeDAO;
    private final FolderVersionDAO _folderVersionDAO;
    private final SubFolderDAO _subFolderDAO;
    private final DocumentSupportDAO _documentSupportDAO;
    private final DocumentVersionDAO _documentVersionDAO;
    private final DocumentDAO _documentDAO;
    private final FileStorageService _fileStorageService;
    private final TransactionSupport _transactionSupport;
    private final ItemLockService _itemLockService;
    private final Clock _clock;

    /**
     * Constructor, used by Spring to instantiate this service with all required dependencies.
     *
     * @param itemDAO
     *     the {@link ItemDAO} to be used
     * @param changeDAO
     *     the {@link ChangeDAO} to be used
     * @param folderVersionDAO
     *     the {@link FolderVersionDAO} to be used
     * @param subFolderDAO
     *     the {@link SubFolderDAO} to be used
     * @param documentSupportDAO
     *     the {@link de.braretix.drive.persistence.file.DocumentSupportDAO} to be used
     * @param documentVersionDAO
     *     the {@link de.braretix.drive.persistence.document.DocumentVersionDAO} to be used
     * @param documentDAO
     *     the {@link DocumentDAO} to be used
     * @param fileStorageService
     *     the {@link FileStorageService} to be used
     * @param transactionSupport
     *     the {@link TransactionSupport} to be used
     * @param itemLockService
     *     the {@link de.braretix.drive.business.document.ItemLockService} to be used
     * @param clock
     *     the {@link Clock} to be used
     */
    @Autowired
    public HistoryCompactorServiceImpl(
        final ItemDAO itemDAO,
        final ChangeDAO changeDAO,
        final FolderVersionDAO folderVersionDAO,
        final SubFolderDAO subFolderDAO,
        final DocumentSupportDAO documentSupportDAO,
        final DocumentVersionDAO documentVersionDAO,
        final DocumentDAO documentDAO,
        final FileStorageService fileStorageService,
        final TransactionSupport transactionSupport,
        final ItemLockService itemLockService,
        final Clock clock)
    {
        _itemDAO = itemDAO;
        _changeDAO = changeDAO;
        _folderVersionDAO = folderVersionDAO;
        _subFolderDAO = subFolderDAO;
        _documentSupportDAO = documentSupportDAO;
        _documentVersionDAO = documentVersionDAO;
        _documentDAO = documentDAO;
        _fileStorageService = fileStorageService;
        _transactionSupport = transactionSupport;
        _itemLockService = itemLockService;
        _clock = clock;
    }

    @Override
    public void compactAllItems()
    {
        // Atomic holders are used because the per-item lambda below cannot reassign local
        // variables.
        final AtomicInteger itemsWithError = new AtomicInteger();
        final AtomicInteger itemsTotal = new AtomicInteger();
        final Map<ItemId, Long> slowItems = new HashMap<>();
        final Stopwatch totalDuration = Stopwatch.createStarted();

        // Only items of this type are compacted; adding a type to this set makes the loop compact
        // it too.
        final Set<ItemType> typesToCompact = Set.of(ItemType.CHAT);
        for (final ItemType itemType : typesToCompact)
        {
            LOG.info("Start compacting all items of type {}.", itemType);
            final Stopwatch itemDuration = Stopwatch.createStarted();
            // The DAO calls back once per qualifying item id, so all per-item work and error
            // handling happen inside this lambda.
            _itemDAO.forEachItemOfTypeWithAtLeastNChanges(itemType, 15, itemId -> {
                itemsTotal.incrementAndGet();
                try
                {
                    this.lockAndProcess(itemId);
                }
                catch (final RuntimeException e)
                {
                    // The RuntimeException is counted and logged instead of rethrown, so one
                    // broken item does not abort the run for the remaining items.
                    itemsWithError.incrementAndGet();
                    LOG.error("Compressing item '" + itemId + "' throw an exception. Continue with next item.", e);
                }
                final long itemProcessingTime = itemDuration.elapsed(TimeUnit.SECONDS);
                // For example, a value of 5 or more is recorded with the item id, while 4 is not.
                if (itemProcessingTime >= SLOW_ITEM_THRESHOLD_IN_S)
                {
                    slowItems.put(itemId, itemProcessingTime);
                }
                itemDuration.reset();
            });
        }

        // Whole minutes, truncated, so a run shorter than one minute logs 0.
        final long totalProcessingTime = totalDuration.elapsed(TimeUnit.MINUTES);
        LOG.info("Finished compacting {} items. Took {} minutes. {} caused exceptions.", itemsTotal.get(), totalProcessingTime,
            itemsWithError.get());
        if (!slowItems.isEmpty())
        {
            LOG.info("{} items took more than {}s.", slowItems.size(), SLOW_ITEM_THRESHOLD_IN_S);
            LOG.info("Items (ItemId -> Processing time in s): {}", slowItems);
        }
    }

    /**
     * Acquire a lock for the given item to compact and process it.
     *
     * @param itemId
     *     the id of the item
     */
    @VisibleForTesting
    void lockAndProcess(final ItemId itemId)
    {
        // acquireAndExecute expects a callback that returns a value; the returned this is not
        // used.
        _itemLockService.acquireAndExecute(itemId, () -> {
            this.process(itemId);
            return this;
        });
    }

    private void process(final ItemId itemId)
    {
        final Set<ItemId> itemAsSet = Set.of(itemId);
        // Both lookups take a set of items and return a map, so a missing entry yields null and is
        // handled below.
        final ChangeBO latestChange = _changeDAO.getNewestChangePerItem(itemAsSet).get(itemId);
        final ChangeBO initialChange = _changeDAO.getInitialChangePerItem(itemAsSet).get(itemId);
        if (latestChange != null && initialChange != null)
        {
            // A change's document version id is also the id of its root folder version, which is
            // why these ids are passed to folder-level DAO calls.
            final DocumentVersionId cLatestId = latestChange.getDocumentVersionId();
            final DocumentVersionId cInitialId = initialChange.getDocumentVersionId();
            // Every database step for the item runs in this single transaction; the list it
            // returns holds work that must wait until the transaction has returned.
            final ImmutableList<Runnable> postTransactionActions = _transactionSupport.doInTransaction(() -> {
                final ImmutableList.Builder<Runnable> callbacks = ImmutableList.builder();
                final DocumentVersionId cNewId = this.createCNew(latestChange);
                // Parent relationships that pointed at C_Latest are moved to C_New before anything
                // belonging to C_Latest is deleted.
                _subFolderDAO.updateParentRelationshipForChange(cLatestId, cNewId);

                // The returned set decides which changes, versions and documents are removed in
                // the following steps.
                final Set<DocumentVersionId> obsoleteChanges = this.prepareItemForCompaction(cInitialId, cLatestId, cNewId);
                // Document and file rows are deleted now, but removing the stored contents is
                // deferred to the returned callback.
                final Runnable deleteDocumentsFromStorageServer = this.deleteDocumentsIntroducedInChanges(obsoleteChanges);
                callbacks.add(deleteDocumentsFromStorageServer);

                // Delete the non-root folder versions of C_Latest.
                // This will also delete the C_Latest info in the parent relationship
                this.deleteObsoleteSubFolderVersions(cLatestId);

                // Runs after the sub-folder cleanup of C_Latest, so the folder versions of the
                // obsolete changes are deleted last.
                this.deleteObsoleteChanges(obsoleteChanges);

                // Cleanup after the deletions: documents left without any version are removed,
                // parent relationships for the documents still in C_Latest are inserted again, and
                // last-version links unlinked during deletion are repaired.
                _documentDAO.deleteAllWithoutVersions();
                _subFolderDAO.insertParentRelationshipForDocumentsInChange(cLatestId);
                _documentDAO.repairMissingLastVersionLink();

                return callbacks.build();
            });
            // Reached only when doInTransaction returned normally; if it throws, this line is
            // skipped and the stored files are kept.
            postTransactionActions.forEach(Runnable::run);
        }
        else
        {
            // The item is skipped without an exception, so it is not counted in the error total of
            // compactAllItems.
            LOG.error("latestChange or initialChange are null for item '{}'", itemId.getValue());
        }
    }

    private void deleteObsoleteChanges(final Set<DocumentVersionId> obsoleteChanges)
    {
        final ImmutableSetMultimap.Builder<ItemId, DocumentVersionId> changesPerItem = ImmutableSetMultimap.builder();
        _documentVersionDAO.getItemIdsOfDocumentVersions(obsoleteChanges).forEach((documentVersionId, item) ->
            changesPerItem.put(item, documentVersionId)
        );

        // Changes go first, then their folder versions; last-version links are unlinked before the
        // document versions are deleted, so no document still points at a deleted version.
        _changeDAO.deleteChanges(obsoleteChanges);
        _folderVersionDAO.deleteIntroducedByChanges(obsoleteChanges);
        _documentDAO.unlinkLastVersionUpdatedByChanges(obsoleteChanges);
        _documentVersionDAO.deleteIntroducedByChanges(obsoleteChanges);
    }

    private Set<DocumentVersionId> prepareItemForCompaction(final DocumentVersionId cInitialId,
        final DocumentVersionId cLatestId,
        final DocumentVersionId cNewId)
    {
        final Set<DocumentVersionId> obsoleteChanges;
        // Maps each document reachable from C_New to its latest version.
        final Map<DocumentId, DocumentVersionId> documentsInCurrentVersion = _subFolderDAO.getAllDocumentsWithLatestVersionInFolder(cNewId);
        // Without documents there is nothing to move, and the range of obsolete changes ends at
        // C_New instead of C_Latest.
        if (documentsInCurrentVersion.isEmpty())
        {
            obsoleteChanges = _changeDAO.getIntermediateChanges(cInitialId, cNewId);
        }
        else
        {
            // Move latest version of document to currentVersionNew.
            obsoleteChanges = _changeDAO.getIntermediateChanges(cInitialId, cLatestId);
            // Set.copyOf drops duplicate versions and throws on a null value.
            final Set<DocumentVersionId> setOfLatestVersions = Set.copyOf(documentsInCurrentVersion.values());
            // The latest version of each document is reassigned to C_New so it is not deleted with
            // the obsolete changes.
            _documentVersionDAO.moveVersionsToTargetChange(setOfLatestVersions, cNewId);
            // Remove the parent relationships introduced in the obsolete changes.
            _subFolderDAO.deleteByParentIntroducedInChange(obsoleteChanges);
            // The remaining versions of those documents are reassigned to C_Latest.
            _documentVersionDAO.moveOtherVersionsToTargetChange(documentsInCurrentVersion, cLatestId);
        }
        return obsoleteChanges;
    }

    /**
     * Builds C_New as a copy of the newest change's root folder version, with the owner taken from
     * the matching document version and the change date taken from the injected clock, then
     * inserts a change referring to it. The returned folder version id also serves as the id of
     * the new change.
     */
    private DocumentVersionId createCNew(final ChangeBO lastChange)
    {
        final DocumentVersionId lastChangeId = lastChange.getDocumentVersionId();
        final Set<DocumentVersionId> lastChangeAsSet = Collections.singleton(lastChangeId);
        // checkNotNull throws if the newest change has no document version or folder version,
        // which aborts the surrounding transaction.
        final DocumentVersionBO lastRootFolder = Preconditions.checkNotNull(_documentSupportDAO.getDocumentVersionsByIds(lastChangeAsSet).get(lastChangeId));
        final FolderVersionBO lastRootFolderBO = Preconditions.checkNotNull(_folderVersionDAO.getFolderVersionsByIds(lastChangeAsSet).get(lastChangeId));
        final FolderVersionCreateModel folderVersion =
            _folderVersionDAO.folderVersionCreateModel()
                .newVersionOf(lastRootFolderBO)
                .setOwner(lastRootFolder.getOwner())
                .setChangeDate(_clock.instant())
                .setIsRoot(true);
        // The folder version is inserted before the change because the change refers to its id.
        _folderVersionDAO.insertFolderVersions(Set.of(folderVersion));

        final ChangeCreateModel change =
            _changeDAO.changeCreateModel()
                .newVersionOf(lastChange)
                .setFolderVersion(folderVersion.getId())
                .setFirstPublishedDate(Instant.now());

        _changeDAO.insertChanges(Set.of(change));

        return folderVersion.getId();
    }

    /**
     * Removes what the given change introduced below its root: last-version links of documents it
     * updated, its parent relationships, child links to its non-root folder versions and then
     * those folder versions. The root folder version is kept because the non-root filter excludes
     * it.
     */
    private void deleteObsoleteSubFolderVersions(final DocumentVersionId cOldId)
    {

        final Set<DocumentVersionId> cOldAsSet = Collections.singleton(cOldId);
        _documentDAO.unlinkLastVersionUpdatedByChanges(cOldAsSet);
        final Set<DocumentVersionId> folderVersions = _folderVersionDAO.getFolderVersionsByChangeIds(cOldAsSet).values()
            .stream()
            .filter(Predicate.not(DocumentVersionBO::isRoot))
            .map(DocumentVersionBO::getId)
            .collect(Collectors.toUnmodifiableSet());
        // Relationships are removed before the folder versions they reference are deleted.
        _subFolderDAO.deleteByParentIntroducedInChange(cOldAsSet);
        _subFolderDAO.deleteByChildIds(folderVersions);
        _folderVersionDAO.deleteByIds(folderVersions);
    }

    /**
     * Finds the documents that have versions in the obsolete changes and deletes their file and
     * folder records right away. The returned callback removes the stored files, grouped by
     * storage id, with a transaction log.
     */
    private Runnable deleteDocumentsIntroducedInChanges(final Set<DocumentVersionId> obsoleteChanges)
    {
        final Set<DocumentId> deletedDocuments = _documentVersionDAO.getDocumentsByChangeIds(obsoleteChanges);
        LOG.debug("Number of deleted documents found {}", deletedDocuments.size());

        final ImmutableCollection<FileVersionBO> deletedFiles = _documentSupportDAO.deleteFiles(deletedDocuments).values();
        _documentSupportDAO.deleteFolders(deletedDocuments);
        // Multimaps.index groups the deleted files by storage id and throws if a file has a null
        // storage id.
        return () -> _fileStorageService.deleteFilesWithTransactionLog(Multimaps.index(deletedFiles, FileVersionBO::getStorageId));
    }
}
