/*
 * Subscribes to the Guava EventBus for document, item and person changes. Each change becomes
 * entries in the search index queue, tagged ALL, METADATA, DELETE or EXPIRATION_DATE. Document
 * events become one queue model per document id. Folder deletes, moves and publicity updates also
 * add every document found recursively below the affected folder versions. Item and person events
 * go to the DAO's bulk inserts, which cover all documents of the given items or owners, optionally
 * extended by the items' children.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.braretix.drive.business.authorization.ItemReadRoleService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.event.DocumentMetadataChangedEvent;
import de.braretix.drive.business.event.DocumentPublicityUpdated;
import de.braretix.drive.business.event.DocumentTreeRestoredEvent;
import de.braretix.drive.business.event.DocumentsChangedEvent;
import de.braretix.drive.business.event.DocumentsMovedEvent;
import de.braretix.drive.business.event.FilesCreatedEvent;
import de.braretix.drive.business.event.FilesDeletedEvent;
import de.braretix.drive.business.event.FilesRenamedEvent;
import de.braretix.drive.business.event.FoldersCreatedEvent;
import de.braretix.drive.business.event.FoldersDeletedEvent;
import de.braretix.drive.business.event.FoldersRenamedEvent;
import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.business.event.NewFileVersionUploadedEvent;
import de.braretix.drive.business.event.PersonRolesChangedEvent;
import de.braretix.drive.business.event.PersonUpdatedEvent;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.authorization.model.ItemRole;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.SearchIndexQueueEntryCreateModel;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class SearchIndexQueueProducer {

    private final SearchIndexQueueDAO _searchIndexQueueDAO;
    private final DocumentSupportDAO _documentSupportDAO;
    private final DocumentService _documentService;
    private final ItemReadRoleService _itemReadRoleService;
    private final ItemDAO _itemDAO;

    /**
     * Maps each document id to a new queue model carrying the index type fixed at construction.
     * One instance is created per handle call.
     */
    private final class CreateIndexQueueEntryFunction extends NullPermeableFunction<DocumentId, SearchIndexQueueEntryCreateModel> {
        private final SearchIndexType _indexType;

        CreateIndexQueueEntryFunction(@Nonnull SearchIndexType indexType) {
            _indexType = indexType;
        }

        @Override
        protected SearchIndexQueueEntryCreateModel applySafe(DocumentId documentId) {
            return _searchIndexQueueDAO.createModel().setDocumentId(documentId).setIndexType(_indexType);
        }
    }

    @Autowired
    public SearchIndexQueueProducer(SearchIndexQueueDAO searchIndexQueueDAO,
                                    DocumentSupportDAO documentSupportDAO, DocumentService documentService,
                                    ItemReadRoleService itemReadRoleService, EventBus eventBus,
                                    ItemDAO itemDAO) {
        _searchIndexQueueDAO = searchIndexQueueDAO;
        _documentSupportDAO = documentSupportDAO;
        _documentService = documentService;
        _itemReadRoleService = itemReadRoleService;
        _itemDAO = itemDAO;
        // Registering here makes every @Subscribe method in this class receive events posted to
        // that bus once the bean is constructed.
        eventBus.register(this);
    }

    /**
     * Builds one queue entry per document id and inserts them all in a single DAO call.
     */
    private void handle(Set<DocumentId> documents, SearchIndexType indexType) {
        _searchIndexQueueDAO.insert(FluentIterable.from(documents)
                                        .transform(new CreateIndexQueueEntryFunction(indexType))
                                        .toList());
    }

    private void handle(DocumentsChangedEvent e, SearchIndexType indexType) {
        // Uses the document ids, the keys of the event's document-to-version map. The versions
        // themselves are ignored here.
        handle(e.getDocumentVersions().keySet(), indexType);
    }

    private void handleItems(ImmutableSet<ItemId> items, SearchIndexType indexType) {
        // Leaves finding the documents to the DAO, which queues all documents of the given items.
        _searchIndexQueueDAO.insertAllDocumentsOfItems(items, indexType);
    }

    private void handleItemsAndDependentItems(ImmutableSet<ItemId> parentItems,
            SearchIndexType indexType) {
        // Adds the values that getChildren returns for the parents, and the combined set removes
        // duplicates before the bulk insert.
        ImmutableCollection<ItemId> dependentItems = _itemDAO.getChildren(parentItems).values();
        handleItems(FluentIterable.from(parentItems).append(dependentItems).toSet(), indexType);
    }
    
    @Subscribe
    @AllowConcurrentEvents
    public void onFilesCreated(FilesCreatedEvent e) {
        handle(e, SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFoldersCreated(FoldersCreatedEvent e) {
        handle(e, SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFilesRenamed(FilesRenamedEvent e) {
        handle(e, SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFoldersRenamed(FoldersRenamedEvent e) {
        handle(e, SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFilesDeleted(FilesDeletedEvent e) {
        // A file delete queues only the files themselves, while the folder delete below also
        // covers everything inside the folders.
        handle(e, SearchIndexType.DELETE);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFoldersDeleted(FoldersDeletedEvent e) {
        handleRecursive(e, SearchIndexType.DELETE);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onMetadataChanged(DocumentMetadataChangedEvent e) {
        handle(e.getDocumentIds(), SearchIndexType.METADATA);
    }

    private void handleRecursive(DocumentsChangedEvent e, SearchIndexType indexType) {
        // Sets.union yields each id once, even when a document appears both in the event and among
        // the contents found below it.
        handle(Sets.union(e.getDocumentVersions().keySet(), getAllChildren(e)), indexType);
    }

    @Nonnull
    private ImmutableSet<DocumentId> getAllChildren(DocumentsChangedEvent e) {
        ImmutableMap<DocumentId, DocumentVersionId> documentVersions = e.getDocumentVersions();
        // Looks up contents by the event's folder versions. The result maps each folder version to
        // the version ids below it.
        ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children = _documentSupportDAO.getFolderContentsRecursive(ImmutableSet.copyOf(documentVersions.values()));
        // Inverting the multimap makes the content versions the keys. They are mapped back to
        // document ids because the queue works on document ids.
        ImmutableMap<DocumentVersionId, DocumentId> documentIdsOfChildren = _documentService.getDocumentIdsOfVersions(children.inverse().keySet());
        return ImmutableSet.copyOf(documentIdsOfChildren.values());
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onItemVisiblitiesChanged(ItemVisibilitiesChangedEvent e) {
        // A visibility change affects the items and their children, so both get a metadata
        // reindex.
        handleItemsAndDependentItems(e.getItems(), SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onDocumentTreeRestored(DocumentTreeRestoredEvent e) {
        // A restored tree gets all documents of its item fully reindexed.
        handleItems(ImmutableSet.of(e.getItemId()), SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onPersonRolesChanged(PersonRolesChangedEvent e) {
        // Merges the removed and added roles. The class filter keeps only ItemRole instances and
        // drops any other role type.
        ImmutableSet<ItemRole> changedRoles = FluentIterable.from(e.getRolesToRemove().values())
                .append(e.getRolesToAdd().values())
                .filter(ItemRole.class)
                .toSet();

        // The keys of the inverted lookup result are taken as the affected items, whose documents
        // and children then get a metadata reindex.
        handleItemsAndDependentItems(_itemReadRoleService.getItemsWithReadRoles(changedRoles)
                .inverse()
                .keySet(), SearchIndexType.METADATA);

    }
    
    @Subscribe
    @AllowConcurrentEvents
    public void onPersonUpdated(PersonUpdatedEvent e) {
        // Queues a metadata reindex of every document owned by the updated persons.
        _searchIndexQueueDAO.insertAllDocumentsOfOwner(e.getPersonIds(), SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onNewFileVersionUploaded(NewFileVersionUploadedEvent e) {
        // A new version changes the content, so the document gets a full reindex instead of
        // metadata only.
        handle(e, SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onDocumentsMoved(DocumentsMovedEvent e) {
        // Only metadata is refreshed, but recursively, because every document below a moved folder
        // is affected too.
        handleRecursive(e, SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onDocumentPublicityUpdated(DocumentPublicityUpdated e) {
        // Two separate queue writes: a recursive full reindex of the changed documents, and an
        // expiration-date-only entry for the items listed in the event's expiration updates.
        handleRecursive(e, SearchIndexType.ALL);
        handleItems(e.getExpirationDateUpdates(), SearchIndexType.EXPIRATION_DATE);
    }

}
