/*
 * Builds, per indexing batch, a read-only snapshot of everything the search indexer needs for a
 * set of documents. It first loads each document's current version data and resolves those
 * versions as files or folders. Then it lets the field groups chosen by each document's index
 * types declare further lookups through a collector, and runs each service once with the
 * deduplicated batch. The resulting IndexerData only answers lookups against maps filled during
 * construction and calls no service afterwards.
 */
package de.braretix.drive.batch.search.impl;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.batch.search.IndexRequirementsCollector;
import de.braretix.drive.batch.search.IndexerData;
import de.braretix.drive.batch.search.SearchIndexDataService;
import de.braretix.drive.batch.search.SearchIndexFieldGroup;
import de.braretix.drive.batch.search.SearchVisibilityService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.CurrentVersionData;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.common.authorization.model.Role;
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
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state beyond the injected services; every getIndexData call builds a fresh snapshot.
 */
@Service("batchSearchIndexDataService")
@ParametersAreNonnullByDefault
public class SearchIndexDataServiceImpl
        implements SearchIndexDataService {
    private final FolderService _folderService;
    private final SearchVisibilityService _searchVisibilityService;
    private final PersonService _personService;
    private final ItemReadService _itemReadService;
    private final DocumentService _documentService;
    private final ChangeService _changeService;

    private final FileService _fileService;

    @Autowired
    public SearchIndexDataServiceImpl(FolderService folderService,
            FileService fileService,
            SearchVisibilityService searchVisibilityService,
            PersonService personService, ItemReadService itemReadService,
            DocumentService documentService, ChangeService changeService) {
        _folderService = folderService;
        _fileService = fileService;
        _searchVisibilityService = searchVisibilityService;
        _personService = personService;
        _itemReadService = itemReadService;
        _documentService = documentService;
        _changeService = changeService;
    }

    /**
     * Gathers the ids that field groups ask for before any loading happens. Null arguments are
     * dropped, and because set builders are used a request repeated by several documents or groups
     * is stored once, so each service later gets one deduplicated batch.
     */
    private static final class
            AdditionalDataCollectorImplementation
            implements
                IndexRequirementsCollector {
        final ImmutableSet.Builder<ItemId> _newestPublicChangePerItem =
                ImmutableSet.builder();
        final ImmutableSet.Builder<DocumentVersionId> _changes =
                ImmutableSet.builder();
        final ImmutableSet.Builder<DocumentId> _documents =
                ImmutableSet.builder();

        /**
         * An item may be requested with several actions; an identical item-action pair is kept
         * only once.
         */
        final ImmutableSetMultimap.Builder<ItemId, StaticAction> _visibilities =
                ImmutableSetMultimap.builder();
        final ImmutableSet.Builder<PersonId> _persons = ImmutableSet.builder();
        final ImmutableSet.Builder<ItemId> _items = ImmutableSet.builder();

        /**
         * Document ids whose complete file version history is wanted, kept apart from _documents,
         * which asks for the document objects themselves.
         */
        final ImmutableSet.Builder<DocumentId> _allFileVersions =
                ImmutableSet.builder();

        @Override
        public void requestGetNewestPublicChangePerItem(ItemId item) {
            if (item != null) {
                _newestPublicChangePerItem.add(item);
            }
        }

        @Override
        public void requestGetChange(DocumentVersionId changeId) {
            if (changeId != null) {
                _changes.add(changeId);
            }
        }

        @Override
        public void requestGetVisibilities(ItemId itemId,
                StaticAction action) {
            if ((itemId != null) && (action != null)) {
                _visibilities.put(itemId, action);
            }
        }

        @Override
        public void requestGetDocument(DocumentId documentId) {
            if (documentId != null) {
                _documents.add(documentId);
            }
        }

        @Override
        public void requestGetPerson(PersonId person) {
            if (person != null) {
                _persons.add(person);
            }
        }

        @Override
        public void requestGetItem(ItemId item) {
            if (item != null) {
                _items.add(item);
            }
        }

        @Override
        public void requestGetAllFileVersions(DocumentId documentId) {
            if (documentId != null) {
                _allFileVersions.add(documentId);
            }
        }
    }

    /**
     * A non-root folder always counts as indexed; a root folder counts only when its item is a
     * share. For example, a root whose item has another type fails this test and is left out of
     * the indexed versions.
     */
    private static boolean isIndexed(FolderVersionBO f) {
        return !f.isRoot() || isIndexed(f.getItemId());
    }

    private static boolean isIndexed(ItemId itemId) {
        return ItemType.SHARE.equals(itemId.getType());
    }

    /**
     * Snapshot built entirely in its constructor; it is an inner class so the constructor can
     * reach the outer services. Getters return null, or an empty collection where noted, for
     * anything that was not requested or not found.
     */
    @ParametersAreNonnullByDefault
    private class IndexerDataImpl
            implements
                IndexerData {
        private final ImmutableMap<ItemId, ChangeBO> _newestPublicChangePerItem;
        private final ImmutableMap<DocumentVersionId, ChangeBO> _changes;

        private final ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>> _visibilities;

        private final ImmutableMap<DocumentId, DocumentBO> _documents;

        private final ImmutableMap<PersonId, PersonBO> _persons;
        private final ImmutableMap<ItemId, ItemBO> _items;

        private final ImmutableMap<DocumentVersionId, FolderVersionBO> _allFolders;

        /**
         * Keyed by document id; a document the folder service returns no current version data for
         * has no entry here.
         */
        private final ImmutableMap<DocumentId, CurrentVersionData> _currentVersions;

        /**
         * Current versions that resolved as files or as indexed folders; field groups only run for
         * documents found here.
         */
        private final ImmutableMap<DocumentVersionId, DocumentVersionBO> _documentVersions;

        private final ImmutableListMultimap<DocumentId, FileVersionBO> _allFileVersions;

        /**
         * Steps must run in this order: current versions, then the file and folder lookups, then
         * the merged version map, then requirements collection, and only then the batch loads that
         * read the collector.
         */
        IndexerDataImpl(SetMultimap<DocumentId, SearchIndexType> documents) {
            _currentVersions =
                    getCurrentDocumentVersions(documents.keySet());
            // Current version ids of all requested documents, deduplicated.
            final ImmutableSet<DocumentVersionId> ids = FluentIterable.from(
                    _currentVersions.values())
                    .transform(
                            CurrentVersionData::getDocumentVersionId)
                    .toSet();
            final ImmutableMap<DocumentVersionId, FileVersionBO> files =
                    _fileService.getVersionsByIds(ids);
            // Loads every folder on each document's path plus the current ids themselves, so
            // getFolder can answer for ancestor folders as well as for the documents.
            _allFolders = _folderService
                    .getFolderVersionsByIds(FluentIterable
                            .from(_currentVersions.values())
                            .transformAndConcat(
                                    CurrentVersionData::getPath)
                            .append(ids).toSet());
            // Narrows the loaded folders to the documents' own current versions (ancestors drop
            // out) and then to indexed ones.
            final Map<DocumentVersionId, FolderVersionBO> folders = Maps.filterValues(
                    Maps.filterKeys(_allFolders, ids::contains),
                    SearchIndexDataServiceImpl::isIndexed);
            // ImmutableMap.Builder rejects duplicate keys at build time, so a version id must not
            // come back from both the file and the folder lookup.
            _documentVersions = ImmutableMap
                    .<DocumentVersionId, DocumentVersionBO>builder()
                    .putAll(files).putAll(folders).build();

            final AdditionalDataCollectorImplementation collector =
                    new AdditionalDataCollectorImplementation();
            // Documents without current version data, or whose version was neither a file nor an
            // indexed folder, are skipped and contribute no requirements.
            documents.asMap().forEach((documentId, indexTypes) -> {
                final CurrentVersionData currentVersion =
                        _currentVersions.get(documentId);
                if (currentVersion != null) {
                    final DocumentVersionBO documentVersion =
                            _documentVersions.get(
                                    currentVersion.getDocumentVersionId());
                    if (documentVersion != null) {
                        // Each field group selected for the document's index types records in the
                        // collector what it will later read from this snapshot.
                        SearchIndexFieldGroup
                                .forIndexType(indexTypes)
                                .forEach(fieldGroup -> fieldGroup
                                        .requirements(documentVersion,
                                                collector));
                    }
                }
            });

            // From here each service is called once with the collected, deduplicated ids; the
            // results become the maps the getters read.
            _documents = _documentService
                    .getDocumentsById(collector._documents.build());
            _persons = _personService
                    .getPersonsByIds(collector._persons.build());
            _visibilities =
                    _searchVisibilityService.loadVisibilities(
                            collector._visibilities.build());
            _items = _itemReadService
                    .getItems(collector._items.build());
            _newestPublicChangePerItem = _changeService
                    .getNewestChangePerItem(
                            collector._newestPublicChangePerItem
                                    .build());
            _changes = _changeService
                    .getChangesByIds(collector._changes.build());
            _allFileVersions = _fileService
                    .getVersionsByDocumentIds(
                            collector._allFileVersions.build());
        }

        @Override
        public ChangeBO getNewestPublicChangePerItem(ItemId item) {
            return _newestPublicChangePerItem.get(item);
        }

        @Override
        public ChangeBO getChange(DocumentVersionId changeId) {
            return _changes.get(changeId);
        }

        /**
         * Table lookup gives null for a missing item-action cell; that is turned into an empty set
         * so callers can iterate without a null check.
         */
        @Override
        public ImmutableSet<Role> getVisibilities(ItemId itemId,
                StaticAction action) {
            final ImmutableSet<Role> result =
                    _visibilities.get(itemId, action);
            return (result != null) ? result : ImmutableSet.of();
        }

        @Override
        public DocumentBO getDocument(DocumentId documentId) {
            return _documents.get(documentId);
        }

        @Override
        public PersonBO getPerson(PersonId person) {
            return _persons.get(person);
        }

        /**
         * Goes from the version to its document and returns that document's current path. Returns
         * an empty list when the version is not among the loaded current versions or the document
         * has no current version data.
         */
        @Override
        public Iterable<DocumentVersionId> getPath(
                DocumentVersionId documentVersionId) {
            final DocumentVersionBO documentVersion =
                    _documentVersions.get(documentVersionId);
            if (documentVersion == null) {
                return ImmutableList.of();
            }
            final CurrentVersionData currentVersion =
                    _currentVersions.get(documentVersion.getDocumentId());
            return (currentVersion != null) ? currentVersion.getPath()
                    : ImmutableList.of();
        }

        @Override
        public ItemBO getItem(ItemId item) {
            return _items.get(item);
        }

        /**
         * Reads _allFolders, so ancestor folders and non-indexed roots are found here although
         * getCurrentDocumentVersion gives null for them.
         */
        @Override
        public FolderVersionBO getFolder(DocumentVersionId folder) {
            return _allFolders.get(folder);
        }

        /**
         * Null when the document has no current version data or its version was filtered out, for
         * example a root folder whose item is not a share.
         */
        @Override
        public DocumentVersionBO getCurrentDocumentVersion(
                DocumentId documentId) {
            final CurrentVersionData currentVersion =
                    _currentVersions.get(documentId);
            return (currentVersion != null)
                    ? _documentVersions
                            .get(currentVersion.getDocumentVersionId())
                    : null;
        }

        /**
         * ImmutableListMultimap returns an empty list rather than null for a document that was not
         * requested.
         */
        @Override
        public ImmutableList<FileVersionBO> getAllFileVersions(
                DocumentId documentId) {
            return _allFileVersions.get(documentId);
        }
    };

    @Nonnull
    private ImmutableMap<DocumentId, CurrentVersionData> getCurrentDocumentVersions(
            Set<DocumentId> documentsToIndex) {
        return _folderService.getCurrentVersionDataOfDocuments(documentsToIndex);
    }

    /**
     * All loading happens synchronously inside this call; the caller receives a complete snapshot.
     */
    @Override
    public IndexerData getIndexData(
            SetMultimap<DocumentId, SearchIndexType> documents) {
        return new IndexerDataImpl(documents);
    }
}
