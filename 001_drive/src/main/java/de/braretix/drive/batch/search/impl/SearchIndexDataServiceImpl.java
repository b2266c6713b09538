/*
 * Builds a read-only snapshot of everything the search indexer needs for a batch of documents,
 * loading it in bulk before any indexing reads it. Each call to getIndexData runs the
 * IndexerDataImpl constructor. The constructor resolves each document's current version,
 * preferring published data over private. It loads the matching file and folder versions, then
 * lets the field groups for each document's requested index types register further lookups in a
 * collector. Each kind of lookup is then served by one bulk service call, after which the getters
 * only read immutable maps.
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
import com.google.common.collect.Sets;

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
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link SearchIndexDataService}.
 */
@Service
@ParametersAreNonnullByDefault
public class SearchIndexDataServiceImpl implements SearchIndexDataService {

    private final FolderService _folderService;

    private final SearchVisibilityService _searchVisibilityService;

    private final PersonService _personService;

    private final ItemReadService _itemReadService;

    private final DocumentService _documentService;

    private final ChangeService _changeService;

    private final FileService _fileService;

    /**
     * Creates the service implementation.
     * @param folderService folder service
     * @param fileService file service
     * @param searchVisibilityService visibility service
     * @param personService person service
     * @param itemReadService item service
     * @param documentService document service
     * @param changeService change service
     */
    @Autowired
    public SearchIndexDataServiceImpl(
            final FolderService folderService,
            final FileService fileService,
            final SearchVisibilityService searchVisibilityService,
            final PersonService personService,
            final ItemReadService itemReadService,
            final DocumentService documentService,
            final ChangeService changeService) {
        _folderService = folderService;
        _fileService = fileService;
        _searchVisibilityService = searchVisibilityService;
        _personService = personService;
        _itemReadService = itemReadService;
        _documentService = documentService;
        _changeService = changeService;
    }

    /**
     * Gathers the ids that field groups ask for during the constructor's requirements pass, and
     * the constructor then reads its builders directly. Every request method drops null arguments
     * silently, and the set builders drop duplicates, so each id is fetched only once.
     */
    private static final class AdditionalDataCollectorImplementation
            implements IndexRequirementsCollector {

        final ImmutableSet.Builder<ItemId> _newestPublicChangePerItem =
                ImmutableSet.builder();

        final ImmutableSet.Builder<DocumentVersionId> _changes =
                ImmutableSet.builder();

        final ImmutableSet.Builder<DocumentId> _documents =
                ImmutableSet.builder();

        final ImmutableSetMultimap.Builder<ItemId, StaticAction> _visibilities =
                ImmutableSetMultimap.builder();

        final ImmutableSet.Builder<PersonId> _persons =
                ImmutableSet.builder();

        final ImmutableSet.Builder<ItemId> _items =
                ImmutableSet.builder();

        /**
         * Keyed by document rather than version, because every file version of the document is
         * loaded later, not only the current one.
         */
        final ImmutableSet.Builder<DocumentId> _allFileVersions =
                ImmutableSet.builder();

        @Override
        public void requestGetNewestPublicChangePerItem(final ItemId item) {
            if (item != null) {
                _newestPublicChangePerItem.add(item);
            }
        }

        @Override
        public void requestGetChange(final DocumentVersionId changeId) {
            if (changeId != null) {
                _changes.add(changeId);
            }
        }

        @Override
        public void requestGetVisibilities(final ItemId itemId,
                final StaticAction action) {
            // Both parts are needed as a table key, so a request with either part null is ignored.
            if ((itemId != null) && (action != null)) {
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
        public void requestGetPerson(final PersonId person) {
            if (person != null) {
                _persons.add(person);
            }
        }

        @Override
        public void requestGetItem(final ItemId item) {
            if (item != null) {
                _items.add(item);
            }
        }

        @Override
        public void requestGetAllFileVersions(final DocumentId documentId) {
            if (documentId != null) {
                _allFileVersions.add(documentId);
            }
        }
    }

    /**
     * A non-root folder always counts as indexed. A root folder counts only when its item is of
     * type SHARE: a root of a SHARE item is kept, and the root of any other item type is left out
     * of _documentVersions.
     */
    private static boolean isIndexed(final FolderVersionBO f) {
        return (!f.isRoot()) || isIndexed(f.getItemId());
    }

    private static boolean isIndexed(final ItemId itemId) {
        // only index files / folders in a share
        return ItemType.SHARE.equals(itemId.getType());
    }

    /**
     * Non-static so its constructor can use the outer services. All fields are filled there, and
     * the instance does not change afterwards.
     */
    @ParametersAreNonnullByDefault
    private class IndexerDataImpl implements IndexerData {

        private final ImmutableMap<ItemId, ChangeBO> _newestPublicChangePerItem;

        private final ImmutableMap<DocumentVersionId, ChangeBO> _changes;

        private final ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>>
        _visibilities;

        private final ImmutableMap<DocumentId, DocumentBO> _documents;

        private final ImmutableMap<PersonId, PersonBO> _persons;

        private final ImmutableMap<ItemId, ItemBO> _items;

        /**
         * Holds every folder on the current versions' paths plus any current version that is a
         * folder, including roots that fail isIndexed, so getFolder can resolve path entries.
         */
        private final ImmutableMap<DocumentVersionId, FolderVersionBO> _allFolders;

        /**
         * Lacks documents for which neither published nor private current version data was
         * returned, and those documents are skipped everywhere below.
         */
        private final ImmutableMap<DocumentId, CurrentVersionData> _currentVersions;

        /**
         * Merges file versions and indexed folder versions by version id. The two key sets must
         * not overlap, since ImmutableMap.Builder.build rejects duplicate keys.
         */
        private final ImmutableMap<DocumentVersionId, DocumentVersionBO>
        _documentVersions;

        private final ImmutableListMultimap<DocumentId, FileVersionBO>
        _allFileVersions;

        IndexerDataImpl(final SetMultimap<DocumentId, SearchIndexType> documents) {
            _currentVersions = getCurrentDocumentVersions(documents.keySet());
            // Current version ids of all resolved documents, used both to load files and to pick
            // out the folders that are themselves current versions.
            val ids = FluentIterable.from(_currentVersions.values())
                    .transform(CurrentVersionData::getDocumentVersionId).toSet();
            val files = _fileService.getVersionsByIds(ids);
            // Path ids are appended to the current ids in one request, so a document whose current
            // version is a folder is also found.
            _allFolders = _folderService.getFolderVersionsByIds(FluentIterable
                    .from(_currentVersions.values())
                    .transformAndConcat(CurrentVersionData::getPath)
                    .append(ids)
                    .toSet());
            // Keeps only folders that are current versions, dropping path-only ancestors, and then
            // applies isIndexed. The filtered views are copied into an immutable map just below.
            val folders = Maps.filterValues(
                    Maps.filterKeys(_allFolders, ids::contains),
                    SearchIndexDataServiceImpl::isIndexed);
            _documentVersions = ImmutableMap.<DocumentVersionId, DocumentVersionBO>builder()
                    .putAll(files)
                    .putAll(folders)
                    .build();
            // The requirements pass must finish before any builder below is built. A document with
            // no current version, or whose version was filtered out, registers nothing.
            val collector = new AdditionalDataCollectorImplementation();
            documents.asMap().forEach((documentId, indexTypes) -> {
                val currentVersion = _currentVersions.get(documentId);
                if (currentVersion != null) {
                    val documentVersion = _documentVersions.get(
                            currentVersion.getDocumentVersionId());
                    if (documentVersion != null) {
                        // Only the field groups that match this document's set of index types add
                        // requirements, and every group sees the same collector.
                        SearchIndexFieldGroup.forIndexType(indexTypes)
                                .forEach(fieldGroup -> fieldGroup
                                        .requirements(documentVersion, collector));
                    }
                }
            });
            // One bulk call per kind of requested data, made only after all field groups have
            // registered their ids.
            _documents = _documentService
                    .getDocumentsById(collector._documents.build());
            _persons = _personService
                    .getPersonsByIds(collector._persons.build());
            _visibilities = _searchVisibilityService.loadVisibilities(
                    collector._visibilities.build());
            _items = _itemReadService.getItems(collector._items.build());

            // Only published changes count as the newest change of an item.
            _newestPublicChangePerItem =
                    _changeService.getNewestChangePerItem(
                            collector._newestPublicChangePerItem.build(),
                            PublishedFilter.ONLY_PUBLISHED);
            _changes = _changeService.getChangesByIds(
                    collector._changes.build());

            // Unlike changes, the file version history includes private versions.
            _allFileVersions = _fileService.getVersionsByDocumentIds(
                    collector._allFileVersions.build(),
                    PublishedFilter.PUBLISHED_OR_PRIVATE);
        }

        @Override
        public ChangeBO getNewestPublicChangePerItem(final ItemId item) {
            return _newestPublicChangePerItem.get(item);
        }

        @Override
        public ChangeBO getChange(final DocumentVersionId changeId) {
            return _changes.get(changeId);
        }

        @Override
        public ImmutableSet<Role> getVisibilities(final ItemId itemId,
                final StaticAction action) {
            // The table returns null for an unknown item and action pair, which is mapped to an
            // empty role set.
            final ImmutableSet<Role> result = _visibilities.get(itemId, action);
            return result != null ? result : ImmutableSet.of();
        }

        @Override
        public DocumentBO getDocument(final DocumentId documentId) {
            return _documents.get(documentId);
        }

        @Override
        public PersonBO getPerson(final PersonId person) {
            return _persons.get(person);
        }

        @Override
        public Iterable<DocumentVersionId> getPath(
                final DocumentVersionId documentVersionId) {
            // A version id outside _documentVersions, such as a path-only folder, gets an empty
            // path. Otherwise the path comes from the current version data of that version's
            // document.
            final DocumentVersionBO documentVersion = _documentVersions.get(
                    documentVersionId);
            if (documentVersion == null) {
                return ImmutableList.of();
            }
            val currentVersion = _currentVersions.get(
                    documentVersion.getDocumentId());
            return currentVersion != null
                    ? currentVersion.getPath() : ImmutableList.of();
        }

        @Override
        public ItemBO getItem(final ItemId item) {
            return _items.get(item);
        }

        @Override
        public FolderVersionBO getFolder(final DocumentVersionId folder) {
            return _allFolders.get(folder);
        }

        @Override
        public DocumentVersionBO getCurrentDocumentVersion(
                final DocumentId documentId) {
            val currentVersion = _currentVersions.get(documentId);
            // Null for an unresolved document, and also when its current version was dropped, for
            // example a root folder outside a share.
            return currentVersion != null
                    ? _documentVersions.get(currentVersion.getDocumentVersionId())
                    : null;
        }

        @Override
        public ImmutableList<FileVersionBO> getAllFileVersions(
                final DocumentId documentId) {
            // ImmutableListMultimap.get returns an empty list for an unrequested document, never
            // null.
            return _allFileVersions.get(documentId);
        }

    }

    /**
     * Looks up published versions first and queries only the leftover ids with
     * PUBLISHED_OR_PRIVATE, so a published version always wins. For example, with {A, B} requested
     * and only A published, the second query asks for {B} alone.
     */
    @Nonnull
    private ImmutableMap<DocumentId, CurrentVersionData>
    getCurrentDocumentVersions(final Set<DocumentId> documentsToIndex) {
        final ImmutableMap<DocumentId, CurrentVersionData> publicDocuments
                = _folderService.getCurrentVersionDataOfDocuments(documentsToIndex,
                PublishedFilter.ONLY_PUBLISHED);
        final Sets.SetView<DocumentId> missing =
                Sets.difference(documentsToIndex, publicDocuments.keySet());
        // When every document has a published version, the second query is skipped.
        if (missing.isEmpty()) {
            return publicDocuments;
        }
        final ImmutableMap<DocumentId, CurrentVersionData> privateDocuments
                = _folderService.getCurrentVersionDataOfDocuments(missing,
                PublishedFilter.PUBLISHED_OR_PRIVATE);
        return ImmutableMap.<DocumentId, CurrentVersionData>builder()
                .putAll(publicDocuments)
                .putAll(privateDocuments)
                .build();
    }

    /**
     * Each call loads a fresh snapshot synchronously, so its cost grows with the number of
     * documents and requirements.
     */
    @Override
    public IndexerData getIndexData(
            final SetMultimap<DocumentId, SearchIndexType> documents) {
        return new IndexerDataImpl(documents);
    }
}
