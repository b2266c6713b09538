/*
 * Gathers, in one pass, the data the search indexer needs for a batch of documents and the index
 * types requested for each. The inner data class loads current version data, file versions and the
 * folder versions on every path, then asks each field group for its requirements; the groups
 * report extra changes, documents, items and visibilities through a collector, and each kind is
 * then loaded with one bulk call. Every later lookup reads only the immutable maps built in the
 * constructor, so the returned object does no further loading.
 */
package de.braretix.drive.business.search.impl;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.CurrentVersionData;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.search.IndexRequirementsCollector;
import de.braretix.drive.business.search.IndexerData;
import de.braretix.drive.business.search.SearchIndexDataService;
import de.braretix.drive.business.search.SearchIndexFieldGroup;
import de.braretix.drive.business.search.SearchVisibilityService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.permission.client.model.Role;
import de.braretix.search.shared.model.SolrIndexType;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchIndexDataServiceImpl implements SearchIndexDataService {

	private final FolderService _folderService;
	private final SearchVisibilityService _searchVisibilityService;
	private final ItemReadService _itemReadService;
	private final DocumentService _documentService;
	private final ChangeService _changeService;
	private final FileService _fileService;

	@Autowired
	public SearchIndexDataServiceImpl(
			final FolderService folderService, final FileService fileService,
			final SearchVisibilityService searchVisibilityService,
			final ItemReadService itemReadService, final DocumentService documentService,
			final ChangeService changeService) {
		_folderService = folderService;
		_fileService = fileService;
		_searchVisibilityService = searchVisibilityService;
		_itemReadService = itemReadService;
		_documentService = documentService;
		_changeService = changeService;
	}

	/**
	 * All loading happens inside the constructor called here, so its whole cost is paid before
	 * this method returns.
	 */
	@Override
	public IndexerData getIndexData(final SetMultimap<DocumentId, SolrIndexType> documents) {
		return new IndexerDataImpl(documents);
	}

	/**
	 * Collects requests from field groups while IndexerDataImpl is being built; null arguments are
	 * ignored, and the immutable builders collapse duplicate ids and duplicate item and action
	 * pairs.
	 */
	private static final class AdditionalDataCollectorImplementation implements IndexRequirementsCollector {
		final ImmutableSet.Builder<DocumentVersionId> _changes = ImmutableSet.builder();
		final ImmutableSet.Builder<DocumentId> _documents = ImmutableSet.builder();
		final ImmutableSetMultimap.Builder<ItemId, StaticAction> _visibilities = ImmutableSetMultimap.builder();
		final ImmutableSet.Builder<ItemId> _items = ImmutableSet.builder();

		@Override
		public void requestGetChange(@Nullable final DocumentVersionId changeId) {
			if (changeId != null) {
				_changes.add(changeId);
			}
		}

		@Override
		public void requestGetVisibilities(final ItemId itemId, final StaticAction action) {
			if (itemId != null && action != null) {
				_visibilities.put(itemId, action);
			}
		}

		@Override
		public void requestGetDocument(final DocumentId documentId) {
			if (documentId != null) {
				_documents.add(documentId);
			}
		}

		@Override
		public void requestGetItem(final ItemId item) {
			if (item != null) {
				_items.add(item);
			}
		}
	}

	/**
	 * A folder counts as indexed unless it is a root, and a root only when its item is a share;
	 * for example a root whose item type is SHARE passes, while a root of any other item type is
	 * dropped.
	 */
	private static boolean isIndexed(final FolderVersionBO f) {
		return !f.isRoot() || isIndexed(f.getItemId());
	}

	private static boolean isIndexed(final ItemId itemId) {
		return ItemType.SHARE.equals(itemId.getType());
	}

	/**
	 * Non-static so that the constructor can use the outer service's injected services.
	 */
	private class IndexerDataImpl implements IndexerData {
		private final ImmutableMap<DocumentVersionId, ChangeBO> _changes;
		private final ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>> _visibilities;
		private final ImmutableMap<DocumentId, DocumentBO> _documents;
		private final ImmutableMap<ItemId, ItemBO> _items;
		private final ImmutableMap<DocumentVersionId, FolderVersionBO> _allFolders;
		private final ImmutableMap<DocumentId, CurrentVersionData> _currentVersions;
		private final ImmutableMap<DocumentVersionId, DocumentVersionBO> _documentVersions;

		IndexerDataImpl(SetMultimap<DocumentId, SolrIndexType> documents) {
			// Documents without current version data are absent from this map and are skipped when
			// requirements are gathered below.
			_currentVersions = _folderService.getCurrentVersionDataOfDocuments(documents.keySet());

			final ImmutableSet<DocumentVersionId> ids = FluentIterable.from(_currentVersions.values())
					.transform(CurrentVersionData::getDocumentVersionId)
					.toSet();

			// Every current version id is looked up here and again among folders below, so the two
			// results together cover both files and folders.
			final ImmutableMap<DocumentVersionId, FileVersionBO> files = _fileService.getVersionsByIds(ids);

			// Loads each folder on any current version's path plus the current versions
			// themselves, so getFolder can answer for ancestors and requested folders are found
			// too.
			_allFolders = _folderService.getFolderVersionsByIds(FluentIterable.from(_currentVersions.values())
					.transformAndConcat(CurrentVersionData::getPath)
					.append(ids)
					.toSet());

			// only folders that are themselves requested documents and are indexed
			final Map<DocumentVersionId, FolderVersionBO> folders = Maps.filterValues(
					Maps.filterKeys(_allFolders, ids::contains), SearchIndexDataServiceImpl::isIndexed);

			// build rejects duplicate keys, so this relies on a version id appearing as a file or
			// as an indexed folder but not both.
			_documentVersions = ImmutableMap.<DocumentVersionId, DocumentVersionBO>builder()
					.putAll(files)
					.putAll(folders)
					.build();

			final AdditionalDataCollectorImplementation additionalDataCollector = new AdditionalDataCollectorImplementation();

			// asMap groups the requested index types per document, and each field group chosen for
			// those types reports the extra data it needs for the current version; a document
			// whose current version was filtered out, such as a non-share root folder, adds no
			// requirements.
			documents.asMap().forEach((documentId, indexTypes) -> {
				final var currentVersion = _currentVersions.get(documentId);
				if (currentVersion != null) {
					final var documentVersion = _documentVersions.get(currentVersion.getDocumentVersionId());
					if (documentVersion != null) {
						SearchIndexFieldGroup.forIndexType(indexTypes).forEach(field -> field.requirements(documentVersion, additionalDataCollector));
					}
				}
			});

			// Each kind of requested data is fetched with one bulk call only after all
			// requirements are known, not once per document.
			_documents = _documentService.getDocumentsById(additionalDataCollector._documents.build());
			_visibilities = _searchVisibilityService.loadVisibilities(additionalDataCollector._visibilities.build());
			_items = _itemReadService.getItems(additionalDataCollector._items.build());
			_changes = _changeService.getChangesByIds(additionalDataCollector._changes.build());
		}

		@Override
		public @Nullable ChangeBO getChange(@Nullable final DocumentVersionId changeId) {
			// Ids not requested during construction yield null, and so does a null id, since
			// ImmutableMap.get returns null for it.
			return _changes.get(changeId);
		}

		@Override
		public ImmutableSet<Role> getVisibilities(final ItemId itemId, final StaticAction action) {
			// An item and action pair that was not requested, or got no cell from the visibility
			// service, yields an empty set instead of null.
			final ImmutableSet<Role> result = _visibilities.get(itemId, action);
			return result != null ? result : ImmutableSet.of();
		}

		@Override
		public @Nullable DocumentBO getDocument(final DocumentId documentId) {
			return _documents.get(documentId);
		}

		@Override
		public ImmutableCollection<DocumentVersionId> getPath(final DocumentVersionId documentVersionId) {
			// Only a version that is some document's current, indexed version has a known path;
			// any other version id gives an empty list, and the path comes from the owning
			// document's current version data.
			final DocumentVersionBO documentVersion = _documentVersions.get(documentVersionId);
			if (documentVersion == null) {
				return ImmutableList.of();
			}

			final CurrentVersionData currentVersion = _currentVersions.get(documentVersion.getDocumentId());
			return currentVersion != null ? currentVersion.getPath() : ImmutableList.of();
		}

		@Override
		public @Nullable ItemBO getItem(final ItemId item) {
			return _items.get(item);
		}

		@Override
		public @Nullable FolderVersionBO getFolder(final DocumentVersionId folder) {
			// Reads from all loaded folders, including ancestors and non-indexed roots, not just
			// the indexed ones.
			return _allFolders.get(folder);
		}

		@Override
		public @Nullable DocumentVersionBO getCurrentDocumentVersion(final DocumentId documentId) {
			final CurrentVersionData currentVersion = _currentVersions.get(documentId);
			// Null both for documents without current version data and for those whose current
			// version is neither a loaded file nor an indexed folder.
			return currentVersion != null ? _documentVersions.get(currentVersion.getDocumentVersionId()) : null;
		}
	}
}
