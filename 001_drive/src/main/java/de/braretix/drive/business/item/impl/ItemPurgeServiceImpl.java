package de.braretix.drive.business.item.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.document.ItemLockedException;
import de.braretix.drive.business.file.FileStorageService;
import de.braretix.drive.business.item.ItemPurgeService;
import de.braretix.drive.business.search.SearchIndexQueueProducer;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.file.FileVersionMapper;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.service.client.DocumentManager;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This service is responsible for deletion of items/documents, including all its files (i.e. Judo files and objects on
 * file storage server). After deletion of items/documents, items/documents are not retrievable anymore.
 */
@ParametersAreNonnullByDefault
@Service
class ItemPurgeServiceImpl implements ItemPurgeService {
	private static final Logger LOG = LoggerFactory.getLogger(ItemPurgeServiceImpl.class);
	/**
	 * Decimal megabytes: 2,500,000 bytes gives 2.5 MB.
	 */
	private static final double MB_FACTOR = 1e6;

	private final ItemDAO _itemDAO;
	private final DocumentDAO _documentDAO;
	private final SubFolderDAO _subFolderDAO;
	private final DocumentVersionDAO _documentVersionDAO;
	private final TransactionSupport _transactionSupport;
	private final ItemLockService _itemLockService;
	private final ChangeDAO _changeDAO;
	private final DocumentManager _documentManager;
	private final FileStorageService _fileStorageService;
	private final FileVersionPreviewDAO _fileVersionPreviewDAO;
	private final DocumentManager _justDocuments;
	private final FolderVersionDAO _folderVersionDAO;
	private final FileVersionDAO _fileVersionDAO;
	private final SearchIndexQueueProducer _searchIndexQueueProducer;

	public ItemPurgeServiceImpl(
			final DocumentDAO documentDAO, final SubFolderDAO subFolderDAO,
			final DocumentVersionDAO documentVersionDAO,
			final TransactionSupport transactionSupport,
			final ItemLockService itemLockService, final ChangeDAO changeDAO,
            final DocumentManager documentManager, final FileStorageService fileStorageService,
            final FileVersionMapper fileVersionMapper,
            final FileVersionPreviewDAO fileVersionPreviewDAO,
            final ItemDAO itemDAO, final DocumentManager justDocuments, final FolderVersionDAO folderVersionDAO,
            final FileVersionDAO fileVersionDAO, final SearchIndexQueueProducer searchIndexQueueProducer) {
		_documentDAO = documentDAO;
		_subFolderDAO = subFolderDAO;
		_documentVersionDAO = documentVersionDAO;
		_transactionSupport = transactionSupport;
		_itemLockService = itemLockService;
		_changeDAO = changeDAO;
		_documentManager = documentManager;
		_fileStorageService = fileStorageService;
		_fileVersionPreviewDAO = fileVersionPreviewDAO;
		_itemDAO = itemDAO;
		_justDocuments = justDocuments;
		_folderVersionDAO = folderVersionDAO;
		_fileVersionDAO = fileVersionDAO;
		_searchIndexQueueProducer = searchIndexQueueProducer;
	}

	/**
	 * <h1>Threat model</h1>
	 * <ol>
	 *     <li>P could die after every single step and next time someone retries, it will continue with other files</li>
	 *     <li>P could try to run twice in parallel. ItemLock is supposed to block one of them</li>
	 *     <li>Some other item id actually references (some) files </li>
	 *     <li>P could die and do not delete dependent files. Next time we don't know the items anymore
	 *     and are not able to retry</li>
	 *     <li>Some cleanup job removes traces of files</li>
	 * </ol>
	 *
	 * <h1>Strategy</h1>
	 * <ul>
	 *   <li>Delete LINKS to versions before DELETING the versions themselves</li>
	 *   <li>delete data from table whenever scope of table is item/document, otherwise delete in a second step</li>
	 *   <li>delete all but storage in a transaction while holding the item lock</li>
	 * </ul>
	 *
	 * @param items
	 * 		Items ids to purge
	 * @return Items ids that were actually purged
	 */
	@Nonnull
	@Override
	public Set<ItemId> purge(Set<ItemId> items) {
		// Both external stores must be reachable before any database row is touched. Otherwise the
		// empty result tells the caller nothing was purged, so the same ids can be passed again
		// later.
		if (!_justDocuments.isAvailable()) {
			LOG.error("Trying to purge items, but Judo is not available. No items are purged.");
			return Set.of();
		}
		if (!_fileStorageService.isFileStorageAvailable()) {
			LOG.error("Trying to purge items, but file storage is not available. Not items are purged.");
			return Set.of();
		}

		ImmutableSet.Builder<ItemId> builder = ImmutableSet.builderWithExpectedSize(items.size());

		// item ids that where deleted , but not purged yet
		items = _itemDAO.filterDeleted(items);
		// item ids which do not have any children
		items = _itemDAO.filterChildFree(items);

		// Remove from search index
		_searchIndexQueueProducer.onItemPurged(items);

		// Each item is handled on its own. A locked item is skipped, and the loop continues with
		// the next one.
		for (ItemId item : items) {
			try {
				// Versions, exclusive storage ids and preview infos are read before the
				// transaction, because it deletes the rows they come from.
				List<FileVersionBO> allVersionsForItem = _fileVersionDAO.getAllVersionsForItem(item);
				Set<StorageId> onlyReferencedByItem = _fileVersionDAO.getExclusiveStorageIdsForItem(item);
				// look up previews before their records are deleted in the transaction
				ImmutableMap<StorageId, FilePreviewInfoBO> previewInfos = _fileVersionPreviewDAO.getPreviewInfos(
						onlyReferencedByItem);
				// delete all version references data and delete corresponding storage-ids from the
				// storage & judo servers
				_itemLockService.acquireAndExecute(item, purgeDataFromDatabaseFor(item, onlyReferencedByItem));
				// Storage and preview deletion run only after the locked transaction has returned.
				// An ItemLockedException jumps past them, so nothing outside the database is
				// removed for that item.
				deleteFromStorageServer(allVersionsForItem, onlyReferencedByItem);
				deletePreviewDocuments(previewInfos);

				// The sum covers every version, including those whose storage is shared and kept,
				// hence "potentially". Versions of 1,500,000 and 700,000 bytes log 2.0 MB.
				DoubleSummaryStatistics statistics = allVersionsForItem.stream()
						.mapToDouble(bo -> bo.getFileSize() / MB_FACTOR).summaryStatistics();

				// Reported as purged only after the database, storage and preview steps have all
				// completed.
				builder.add(item);
				if (statistics.getCount() > 0) {
					LOG.info(
							"Deleted {} files for item '{}'. Potentially freeing up {} MB.",
							statistics.getCount(), item, Math.floor(statistics.getSum()));
				}
				else {
					LOG.info("No files found for item '{}'.", item);
				}
			}
			catch (ItemLockedException e) {
				// Only a lock failure is caught. Any other exception ends the whole call, skipping
				// the orphan cleanup and losing the ids collected so far.
				LOG.error("Could not lock item '{}'. Nothing will be deleted for the item this time.", item);
			}
		}

		// clean up orphaned preview files, if there are no versions anymore.
		_transactionSupport.doInTransaction(_fileVersionPreviewDAO::deleteAllPreviewOrphansWithoutVersions);

		return builder.build();
	}

	/**
	 * Runs inside the item lock as one transaction. The deletions follow dependency order, so each
	 * row is removed before the rows it points to.
	 */
	@Nonnull
	private Supplier<Boolean> purgeDataFromDatabaseFor(final ItemId item, final Set<StorageId> exclusiveStorageIds) {
		return () -> _transactionSupport.doInTransaction(() -> {

			// prepare items for deletion by removing potentially referenced document version
			_documentDAO.prepareDeleteItem(item);
			// delete subfolder entries on item
			_subFolderDAO.deleteAllForItem(item);
			// delete file versions and their links to the item
			_fileVersionDAO.deleteAllFromItem(item);
			// rm changes & delete folder versions
			Set<DocumentVersionId> documentVersionIds = _documentVersionDAO.getAllDocumentsForItem(item);
			// Document version ids are read first, so their changes can be removed before the
			// folder versions they refer to.
			_changeDAO.deleteChanges(documentVersionIds);
			_folderVersionDAO.deleteByIds(documentVersionIds);

			// delete documents & versions, which need to be removed after changes themselves are removed
			_documentDAO.deleteAllWithoutVersions();

			// with no dependencies left, as no versions exist anymore, we can delete the item
			_itemDAO.deleteItems(Set.of(item));

			// Preview rows go in the same transaction. Their Judo document ids were read earlier,
			// before this transaction ran.
			_fileVersionPreviewDAO.deletePreviews(exclusiveStorageIds);

			return true;
		});
	}

	/**
	 * Entries without a preview id are skipped. The preview id itself is used as the Judo external
	 * document id.
	 */
	private void deletePreviewDocuments(final ImmutableMap<StorageId, FilePreviewInfoBO> previewInfos) {
		Set<ExternalDocumentId> externalDocumentIds = previewInfos.values().stream()
				.map(FilePreviewInfoBO::getPreviewId).filter(Objects::nonNull)
				// the preview id is the external document id in Judo
				.map(preview -> new ExternalDocumentId(preview.getId()))
				.collect(Collectors.toUnmodifiableSet());

		_documentManager.deleteDocuments(externalDocumentIds);
	}

	/**
	 * Only storage ids used by this item alone are deleted. With versions A and B on s1, C on s2
	 * and exclusive set {s1}, both A and B are passed under s1, and s2 is left alone.
	 */
	private void deleteFromStorageServer(
			final List<FileVersionBO> allVersionsForItem,
			final Set<StorageId> onlyReferencedByItem) {
		Multimap<StorageId, FileVersionBO> asMap = Multimaps.index(
				allVersionsForItem, version -> version.getStorageId());
		Multimap<StorageId, FileVersionBO> deleteStorageIds = Multimaps.filterKeys(
				asMap, onlyReferencedByItem::contains);
		// delete storage Ids, as we are sure that all blobs are NOT referenced anymore.
		_fileStorageService.deleteFilesWithTransactionLog(
				deleteStorageIds, FileStorageService.DeletionMode.FORCE_DELETE_REFERENCED_FILES);
	}

}
