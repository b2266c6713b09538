/*
 * Turns document, folder, item, person and role events from a Guava EventBus into search index
 * jobs; the constructor subscribes the instance itself. Document-level events go through handle,
 * which writes one queue entry per document id through SearchIndexQueueDAO and puts the same ids
 * on the SolrIndexQueue, as a full index or an atomic metadata update depending on the index type.
 * Folder deletes, moves and publicity updates first widen the id set to every document recursively
 * contained in the affected folders. Item and person events are passed to bulk DAO inserts keyed
 * by item or owner and do not touch the Solr queue. The only state is the final collaborators, so
 * handlers can run concurrently.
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
import de.braretix.search.shared.SolrIndexQueue;
import de.braretix.search.shared.model.SearchableId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class listens to various Drive events and inserts the affected documents as jobs in the search index queue.
 * 
 */
@Service
@ParametersAreNonnullByDefault
public class SearchIndexQueueProducer
{
    /**
     * Converts document ids into index queue entries
     * 
     */
    private final class CreateIndexQueueEntryFunction
            extends NullPermeableFunction<DocumentId, SearchIndexQueueEntryCreateModel>
    {
        /**
         * Index type stamped on every entry this function creates, so one instance serves one
         * batch of a single job kind.
         */
        private final SearchIndexType _indexType;
        
        CreateIndexQueueEntryFunction(@Nonnull final SearchIndexType indexType)
        {
            _indexType = indexType;
        }

        /**
         * Builds a fresh create model from the DAO for each document id and sets the id and the
         * fixed index type on it.
         */
        @Override
        protected SearchIndexQueueEntryCreateModel applySafe(final DocumentId documentId)
        {
            return _searchIndexQueueDAO.createModel()
                .setDocumentId(documentId)
                .setIndexType(_indexType);
        }
    }

    private final SearchIndexQueueDAO _searchIndexQueueDAO;

    private final DocumentSupportDAO _documentSupportDAO;

    private final DocumentService _documentService;

    private final ItemReadRoleService _itemReadRoleService;

    private final ItemDAO _itemDAO;

    private final SolrIndexQueue _solrIndexQueue;

    /**
     * Registration with the event bus is the last step, so the handlers can only be reached once
     * every field is assigned.
     */
    @Autowired
    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR", justification = "would need refactoring")
    public SearchIndexQueueProducer(final SearchIndexQueueDAO searchIndexQueueDAO,
            final DocumentSupportDAO documentSupportDAO,
            final DocumentService documentService,
            final ItemReadRoleService itemReadRoleService,
            final EventBus eventBus,
            final ItemDAO itemDAO,
            final SolrIndexQueue solrIndexQueue)
    {
        _searchIndexQueueDAO = searchIndexQueueDAO;
        _documentSupportDAO = documentSupportDAO;
        _documentService = documentService;
        _itemReadRoleService = itemReadRoleService;
        _itemDAO = itemDAO;
        _solrIndexQueue = solrIndexQueue;
        eventBus.register(this);
    }

    /**
     * All entries are built into one list and inserted together, and then the same ids go to the
     * Solr queue. An empty set gives an empty insert list and an empty Solr id list.
     */
    private void handle(final Set<DocumentId> documents, final SearchIndexType indexType)
    {
        _searchIndexQueueDAO.insert(FluentIterable.from(documents)
            .transform(new CreateIndexQueueEntryFunction(indexType))
            .toList());

        addToSolrIndexQueue(documents, indexType);
    }

    /**
     * Uses only the keys of the event's document-to-version map; the version ids play no part
     * here.
     */
    private void handle(final DocumentsChangedEvent e, final SearchIndexType indexType)
    {
        handle(e.getDocumentVersions().keySet(), indexType);
    }

    /**
     * The DAO expands the items to their documents itself. Unlike handle, this path puts nothing
     * on the Solr queue.
     */
    private void handleItems(final ImmutableSet<ItemId> items, final SearchIndexType indexType)
    {
        _searchIndexQueueDAO.insertAllDocumentsOfItems(items, indexType);
    }

    /**
     * Adds the children that getChildren returns for the given items to the items themselves;
     * toSet drops an id that appears both as a parent and as a child.
     */
    private void handleItemsAndDependentItems(final ImmutableSet<ItemId> parentItems,
            final SearchIndexType indexType)
    {
        final ImmutableCollection<ItemId> dependentItems = _itemDAO.getChildren(parentItems).values();
        handleItems(FluentIterable.from(parentItems).append(dependentItems).toSet(), indexType);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFilesCreated(final FilesCreatedEvent e)
    {
        handle(e, SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFoldersCreated(final FoldersCreatedEvent e)
    {
        handle(e, SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFilesRenamed(final FilesRenamedEvent e)
    {
        // A rename changes only descriptive data, so a METADATA job is enough.
        handle(e, SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFoldersRenamed(final FoldersRenamedEvent e)
    {
        handle(e, SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFilesDeleted(final FilesDeletedEvent e)
    {
        // Deleted files have no contents to walk, so only the event's own documents are queued.
        handle(e, SearchIndexType.DELETE);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onFoldersDeleted(final FoldersDeletedEvent e)
    {
        // Deleting a folder also removes everything below it, so the recursive path queues each
        // contained document for deletion.
        handleRecursive(e, SearchIndexType.DELETE);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onMetadataChanged(final DocumentMetadataChangedEvent e)
    {
        handle(e.getDocumentIds(), SearchIndexType.METADATA);
    }

    /**
     * Sets.union makes a document that is both listed in the event and found as a child count
     * once.
     */
    private void handleRecursive(final DocumentsChangedEvent e, final SearchIndexType indexType)
    {
        // If you change something on a folder, this change is also searchable in every child of that folder

        handle(Sets.union(e.getDocumentVersions().keySet(), getAllChildren(e)), indexType);
    }

    /**
     * Sends the event's version ids to getFolderContentsRecursive, which yields a multimap from
     * folder version to contained version. Inverting it makes the contained versions the keys, and
     * these are then mapped back to document ids. Example: folder version V1 holding V2 and V3
     * gives inverse keys {V2, V3}, and then {D2, D3}. An event without folders yields an empty
     * set.
     */
    @Nonnull
    private ImmutableSet<DocumentId> getAllChildren(final DocumentsChangedEvent e)
    {
        final ImmutableMap<DocumentId, DocumentVersionId> documentVersions = e.getDocumentVersions();
        final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children =
                _documentSupportDAO.getFolderContentsRecursive(ImmutableSet.copyOf(documentVersions.values()));

        final ImmutableMap<DocumentVersionId, DocumentId> documentIdsOfChildren =
                _documentService.getDocumentIdsOfVersions(children.inverse().keySet());
        return ImmutableSet.copyOf(documentIdsOfChildren.values());
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onItemVisiblitiesChanged(final ItemVisibilitiesChangedEvent e)
    {
        handleItemsAndDependentItems(e.getItems(), SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onDocumentTreeRestored(final DocumentTreeRestoredEvent e)
    {
        handleItems(ImmutableSet.of(e.getItemId()), SearchIndexType.ALL);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onPersonRolesChanged(final PersonRolesChangedEvent e)
    {
        // Merges removed and added roles, keeps only ItemRole instances and drops other role
        // kinds, then looks up the items whose read roles include any of them. The keys of the
        // inverted lookup are those items, and they are requeued with their dependents for
        // METADATA.
        final ImmutableSet<ItemRole> changedRoles = FluentIterable.from(e.getRolesToRemove().values())
            .append(e.getRolesToAdd().values())
            .filter(ItemRole.class)
            .toSet();

        handleItemsAndDependentItems(
            _itemReadRoleService.getItemsWithReadRoles(changedRoles).inverse().keySet(),
            SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onPersonUpdated(final PersonUpdatedEvent e)
    {
        // Queues every document owned by the updated persons, through the DAO only, with no Solr
        // entry.
        _searchIndexQueueDAO.insertAllDocumentsOfOwner(e.getPersonIds(), SearchIndexType.METADATA);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onNewFileVersionUploaded(final NewFileVersionUploadedEvent e)
    {
        handle(e, SearchIndexType.ALL);
    }
    
    @Subscribe
    @AllowConcurrentEvents
    public void onDocumentsMoved(final DocumentsMovedEvent e)
    {
        // A move changes the location of the whole subtree, so every descendant gets a METADATA
        // job.
        handleRecursive(e, SearchIndexType.METADATA);
    }
    
    @Subscribe
    @AllowConcurrentEvents
    public void onDocumentPublicityUpdated(final DocumentPublicityUpdated e)
    {
        // Publicity changes are indexed fully for the subtree first; items whose expiration date
        // changed then get separate EXPIRATION_DATE jobs through the DAO.
        handleRecursive(e, SearchIndexType.ALL);
        
        handleItems(e.getExpirationDateUpdates(), SearchIndexType.EXPIRATION_DATE);
    }

    /**
     * Not an event subscriber: callers invoke it directly. The set is copied into an ImmutableSet
     * to match handleItems.
     */
    public void onItemPurged(final Set<ItemId> items)
    {
        handleItems(ImmutableSet.copyOf(items), SearchIndexType.DELETE);
    }

    /**
     * EXPIRATION_DATE and METADATA map to an atomic metadata update, and DELETE and ALL map to a
     * full index. Any other constant queues nothing in Solr, although the database entries are
     * already written by then.
     */
    private void addToSolrIndexQueue(final Set<DocumentId> documents, final SearchIndexType indexType)
    {
        switch (indexType)
        {
            case EXPIRATION_DATE :
                _solrIndexQueue.queueMetadataAtomicUpdate(toSearchableIds(documents));
                break;
            case DELETE :
            case ALL :
                _solrIndexQueue.queueFullIndex(toSearchableIds(documents));
                break;
            case METADATA :
                _solrIndexQueue.queueMetadataAtomicUpdate(toSearchableIds(documents));
                break;
            default :
                break;
        }
    }

    @Nonnull
    private static List<SearchableId> toSearchableIds(Collection<DocumentId> documentIds)
    {
        // Keeps the iteration order of the input and produces one SearchableId per document.
        return documentIds.stream().map(SearchIndexQueueProducer::toSearchableId).collect(Collectors.toList());
    }

    @Nonnull
    private static SearchableId toSearchableId(DocumentId documentId)
    {
        // Goes through the document's search id string and parses it as a canonical id.
        return SearchableId.Companion.fromCanonicalId(documentId.toSearchId());
    }
}
