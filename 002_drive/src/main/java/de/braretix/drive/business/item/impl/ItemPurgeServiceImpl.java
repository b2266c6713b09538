/*
 * Purges items: each item's database rows are removed in one transaction run under that item's
 * lock, and once the transaction is done the file contents and Judo previews for storage ids the
 * DAO reports as exclusive to the item are deleted. purge does nothing unless the Judo client and
 * file storage both report availability. It resolves root folder ids before any rows go, narrows
 * the input through ItemDAO.filterDeleted, and skips items whose lock cannot be taken, so a later
 * run can retry them. After the loop, orphaned previews are cleaned up and an ItemsPurgeEvent is
 * posted.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.document.ItemLockedException;
import de.braretix.drive.business.event.ItemsPurgeEvent;
import de.braretix.drive.business.file.FileStorageService;
import de.braretix.drive.business.file.VirusScannerService;
import de.braretix.drive.business.item.ItemPurgeService;
import de.braretix.drive.business.judo.JudoClient;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class ItemPurgeServiceImpl implements ItemPurgeService
{
    private static final Logger LOG = LoggerFactory.getLogger(ItemPurgeServiceImpl.class);

    /**
     * Divisor that turns file sizes into decimal megabytes (10^6, not 2^20); for example, a size
     * of 2,500,000 yields 2.5.
     */
    private static final double MB_FACTOR = 1000.0 * 1000.0;
    private final ItemDAO _itemDAO;
    private final DocumentDAO _documentDAO;
    private final SubFolderDAO _subFolderDAO;
    private final DocumentVersionDAO _documentVersionDAO;
    private final TransactionSupport _transactionSupport;
    private final ItemLockService _itemLockService;
    private final ChangeDAO _changeDAO;
    private final JudoClient _judoClient;
    private final FileStorageService _fileStorageService;
    private final FileVersionPreviewDAO _fileVersionPreviewDAO;
    private final FolderVersionDAO _folderVersionDAO;
    private final FileVersionDAO _fileVersionDAO;
    private final EventBus _eventBus;
    private final SharesService _sharesService;
    private final VirusScannerService _virusScannerService;

    public ItemPurgeServiceImpl(final DocumentDAO documentDAO,
                                final SubFolderDAO subFolderDAO,
                                final DocumentVersionDAO documentVersionDAO,
                                final TransactionSupport transactionSupport,
                                final ItemLockService itemLockService,
                                final ChangeDAO changeDAO,
                                final JudoClient judoClient,
                                final FileStorageService fileStorageService,
                                final FileVersionPreviewDAO fileVersionPreviewDAO,
                                final ItemDAO itemDAO,
                                final FolderVersionDAO folderVersionDAO,
                                final FileVersionDAO fileVersionDAO,
                                final SharesService sharesService,
                                final EventBus eventBus,
                                final VirusScannerService virusScannerService)
    {
        _documentDAO = documentDAO;
        _subFolderDAO = subFolderDAO;
        _documentVersionDAO = documentVersionDAO;
        _transactionSupport = transactionSupport;
        _itemLockService = itemLockService;
        _changeDAO = changeDAO;
        _judoClient = judoClient;
        _fileStorageService = fileStorageService;
        _fileVersionPreviewDAO = fileVersionPreviewDAO;
        _itemDAO = itemDAO;
        _folderVersionDAO = folderVersionDAO;
        _fileVersionDAO = fileVersionDAO;
        _sharesService = sharesService;
        _eventBus = eventBus;
        _virusScannerService = virusScannerService;
    }

    @Override
    public Set<ItemId> purge(Set<ItemId> items)
    {
        // Empty input returns at once, before any availability check or lookup, so no event is
        // posted.
        if (items.isEmpty())
        {
            return Set.of();
        }
        // Both availability checks run before any row is touched; if either fails, nothing is
        // deleted and an empty set comes back, so callers see zero items purged rather than an
        // exception.
        if (!_judoClient.isAvailable())
        {
            LOG.error("Trying to purge items, but Judo is not available. No items are purged.");
            return Set.of();
        }
        if (!_fileStorageService.isFileStorageAvailable())
        {
            LOG.error("Trying to purge items, but file storage is not available. Not items are purged.");
            return Set.of();
        }
        // Root folder ids are looked up from the unfiltered input before any row is deleted,
        // because the event posted at the end needs them.
        final ImmutableMap<ItemId, DocumentId> rootFolderIds = _sharesService.getRootFolderIds(items);

        // Collects only the items whose locked transaction completed; this set, not the filtered
        // input, is what purge returns.
        final ImmutableSet.Builder<ItemId> builder = ImmutableSet.builderWithExpectedSize(items.size());

        // Reassigns the parameter, so both the loop and the final event use the filtered set.
        items = _itemDAO.filterDeleted(items);

        for (final ItemId itemId : items)
        {
            try
            {
                // Versions and exclusive storage ids are read before the lock and transaction,
                // because the post-transaction cleanup still needs them after the rows are gone.
                final List<FileVersionBO> allVersionsForItem = _fileVersionDAO.getAllVersionsForItem(itemId);
                final Set<StorageId> onlyReferencedByItem = _fileVersionDAO.getExclusiveStorageIdsForItem(itemId);
                // The supplier runs only once the lock is held; an ItemLockedException skips the
                // item entirely and leaves it out of the result.
                _itemLockService.acquireAndExecute(itemId,
                                                   purgeDataFromDatabaseFor(itemId,
                                                                            allVersionsForItem,
                                                                            onlyReferencedByItem));

                // Totals version sizes in megabytes for logging only; for example, versions of
                // 1,500,000 and 600,000 sum to 2.1 and are logged as floor 2.0.
                final DoubleSummaryStatistics statistics = allVersionsForItem.stream()
                                                                             .mapToDouble(item -> item.getFileSize() / MB_FACTOR)
                                                                             .summaryStatistics();

                // An item counts as purged even when it had no file versions.
                builder.add(itemId);
                if (statistics.getCount() > 0)
                {
                    LOG.info("Deleted {} files for item '{}'. Potentially freeing up {} MB.",
                             statistics.getCount(),
                             itemId,
                             Math.floor(statistics.getSum()));
                }
                else
                {
                    LOG.info("No files found for item '{}'.", itemId);
                }
            }
            catch (ItemLockedException e)
            {
                LOG.error("Could not lock item '{}'. Nothing will be deleted for the item this time.", itemId);
            }
        }

        // Runs once after the loop, in its own transaction, whether or not any item was purged.
        _transactionSupport.doInTransaction(_fileVersionPreviewDAO::deleteAllPreviewOrphansWithoutVersions);

        // Posted even when every item was skipped for locking, and it carries the filtered set
        // rather than the items actually purged.
        _eventBus.post(new ItemsPurgeEvent(items, rootFolderIds));
        return builder.build();
    }

    /**
     * Wraps the work in a supplier, so nothing runs until acquireAndExecute calls it under the
     * lock.
     */
    private Supplier<Boolean> purgeDataFromDatabaseFor(final ItemId itemId,
                                                       final List<FileVersionBO> allVersionsForItem,
                                                       final Set<StorageId> exclusiveStorageIds)
    {
        return () -> _transactionSupport.doInTransaction(() -> {
            // Preview ids are read before deletePreviews removes the rows that hold them; swapping
            // these steps would leave nothing to send to Judo.
            final Set<PreviewId> judoPreviewIdsToDelete = getJudoPreviewIds(exclusiveStorageIds);

            // The item's documents, subfolders, versions and changes are removed before
            // deleteItems drops the item row; deleteAllWithoutVersions then clears document rows
            // left without any version.
            _documentDAO.prepareDeleteItem(itemId);
            _subFolderDAO.deleteAllForItem(itemId);
            _fileVersionDAO.deleteAllFromItem(itemId);
            _folderVersionDAO.deleteAllForItem(itemId);
            _changeDAO.deleteAllChangesForItem(itemId);
            _documentDAO.deleteAllWithoutVersions();

            _itemDAO.deleteItems(Set.of(itemId));

            _fileVersionPreviewDAO.deletePreviews(exclusiveStorageIds);
            _virusScannerService.deleteVirusScan(exclusiveStorageIds);

            // Storage and Judo deletions are handed to doAfterTransaction instead of running
            // inside the transaction, so the database work is finished before the external
            // deletes.
            _transactionSupport.doAfterTransaction(() -> {
                deleteFromStorageServer(allVersionsForItem, exclusiveStorageIds);
                _judoClient.deletePreviews(judoPreviewIdsToDelete);
            });

            // The Boolean only satisfies the Supplier type; purge ignores the result of
            // acquireAndExecute.
            return true;
        });
    }

    private Set<PreviewId> getJudoPreviewIds(final Set<StorageId> storageIds)
    {
        // We only want to remove the previews if no one else uses them anymore
        final ImmutableMap<StorageId, FilePreviewInfoBO> previewInfos = _fileVersionPreviewDAO.getPreviewInfos(storageIds);
        // Entries with a null preview id are dropped, so storage ids without one add nothing to
        // the Judo deletion.
        return previewInfos.values()
                           .stream()
                           .map(FilePreviewInfoBO::getPreviewId)
                           .filter(Objects::nonNull)
                           .collect(Collectors.toUnmodifiableSet());
    }

    private void deleteFromStorageServer(final List<FileVersionBO> allVersionsForItem,
                                         final Set<StorageId> onlyReferencedByItem)
    {
        // Groups all versions by storage id, then keeps only the groups whose key is exclusive;
        // with versions on A, A and B where only A is exclusive, both A versions pass and B drops.
        // Multimaps.index throws on a null storage id.
        final Multimap<StorageId, FileVersionBO> asMap = Multimaps.index(allVersionsForItem,
                                                                         FileVersionBO::getStorageId);
        final Multimap<StorageId, FileVersionBO> deleteStorageIds = Multimaps.filterKeys(asMap,
                                                                                         onlyReferencedByItem::contains);
        _fileStorageService.deleteFilesWithTransactionLog(deleteStorageIds,
                                                          FileStorageService.DeletionMode.FORCE_DELETE_REFERENCED_FILES);
    }
}
