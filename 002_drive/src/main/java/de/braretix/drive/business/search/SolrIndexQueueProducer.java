/*
 * Turns drive change events from a Guava EventBus into requests on the shared Solr index queue.
 * Each subscriber maps its event to a set of document ids and picks a mode: file and folder
 * creation, new versions and clean virus scans ask for a full index, while renames, deletions,
 * metadata changes, visibility changes, moves and purges ask for a metadata atomic update. Folder
 * deletions and document moves also pull in the descendants returned by the recursive folder
 * contents lookup, so the update reaches items below them. Two public methods requeue the whole
 * drive, either as one full reindex or as one metadata update per searchable document.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.event.DocumentMetadataChangedEvent;
import de.braretix.drive.business.event.DocumentsChangedEvent;
import de.braretix.drive.business.event.DocumentsMovedEvent;
import de.braretix.drive.business.event.FileVirusScanCleanEvent;
import de.braretix.drive.business.event.FilesCreatedEvent;
import de.braretix.drive.business.event.FilesDeletedEvent;
import de.braretix.drive.business.event.FilesRenamedEvent;
import de.braretix.drive.business.event.FoldersCreatedEvent;
import de.braretix.drive.business.event.FoldersDeletedEvent;
import de.braretix.drive.business.event.FoldersRenamedEvent;
import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.business.event.ItemsPurgeEvent;
import de.braretix.drive.business.event.NewFileVersionUploadedEvent;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.search.shared.SolrIndexQueue;
import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Feeds the solr-index queue by listening for events fired from within this drive.
 */
@Service
public class SolrIndexQueueProducer {

	private final DocumentSupportDAO _documentSupportDAO;

	private final DocumentService _documentService;

	private final SharesService _sharesService;

	private final SolrIndexQueue _solrIndexQueue;

	@Autowired
	public SolrIndexQueueProducer(
			final DocumentSupportDAO documentSupportDAO,
			final DocumentService documentService,
			final EventBus eventBus,
			final SharesService sharesService,
			final SolrIndexQueue solrIndexQueue) {
		_documentSupportDAO = documentSupportDAO;
		_documentService = documentService;
		_sharesService = sharesService;
		_solrIndexQueue = solrIndexQueue;

		// Registering here makes the bus call the @Subscribe methods as soon as the bean exists;
		// with @AllowConcurrentEvents Guava may call them from several threads at once, and the
		// handlers only read final fields.
		eventBus.register(this);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onFilesCreated(final FilesCreatedEvent e) {
		handle(e, true);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onFoldersCreated(final FoldersCreatedEvent e) {
		handle(e, true);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onFilesRenamed(final FilesRenamedEvent e) {
		handle(e, false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onFoldersRenamed(final FoldersRenamedEvent e) {
		handle(e, false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onFilesDeleted(final FilesDeletedEvent e) {
		// Deleted files are queued as metadata atomic updates, the same mode as renames, not as
		// full indexing.
		handle(e, false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onFoldersDeleted(final FoldersDeletedEvent e) {
		// Unlike a file deletion, a folder deletion also queues each descendant of the deleted
		// folders.
		handleRecursive(e, false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onMetadataChanged(final DocumentMetadataChangedEvent e) {
		handle(e.getDocumentIds(), false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onItemVisibilitiesChanged(final ItemVisibilitiesChangedEvent e) {
		// Queues the root folder ids that the shares service maps the changed items to, not the
		// items themselves; the same root reached from several items ends up once in the immutable
		// set.
		addToSolrIndexQueue(_sharesService.getRootFolderIds(e.getItems()).values().stream()
				.collect(ImmutableSet.toImmutableSet()), false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onNewFileVersionUploaded(final NewFileVersionUploadedEvent e) {
		handle(e, true);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onVirusScanCompleted(final FileVirusScanCleanEvent e) {
		// A clean virus scan result triggers a full index of the scanned documents.
		handle(e, true);
	}


	@Subscribe
	@AllowConcurrentEvents
	public void onDocumentsMoved(final DocumentsMovedEvent e) {
		handleRecursive(e, false);
	}

	@Subscribe
	@AllowConcurrentEvents
	public void onItemPurged(final ItemsPurgeEvent event) {
		// Purges queue the root folder ids carried by the event, again as metadata updates.
		addToSolrIndexQueue(event.getRootFolderIds().values().stream()
				.collect(ImmutableSet.toImmutableSet()), false);
	}

	private void handle(final Set<DocumentId> documents, final boolean fullIndex) {
		addToSolrIndexQueue(documents, fullIndex);
	}

	private void handle(final DocumentsChangedEvent e, boolean fullIndex) {
		// Only the keys of the version map, the document ids, are queued; the version ids are
		// needed only by the recursive case.
		addToSolrIndexQueue(e.getDocumentVersions().keySet(), fullIndex);
	}

	private void handleRecursive(final DocumentsChangedEvent e, boolean fullIndex) {
		// Sets.union gives a view over both sets without copying, and a document that is both an
		// event root and a child is counted once.
		handle(Sets.union(e.getDocumentVersions().keySet(),
				getAllChildren(e)), fullIndex);
	}

	/**
	 * Resolves descendants in three steps: the event's version ids go to the recursive folder
	 * contents lookup, the version ids on the value side of the returned map (the keys of its
	 * inverse) are mapped back to document ids, and those ids are deduplicated into an immutable
	 * set.
	 */
	private ImmutableSet<DocumentId> getAllChildren(final DocumentsChangedEvent e) {
		final var documentVersions = e.getDocumentVersions();
		final var children = _documentSupportDAO.getFolderContentsRecursive(ImmutableSet.copyOf(documentVersions.values()));
		final var documentIdsOfChildren = _documentService.getDocumentIdsOfVersions(children.inverse().keySet());
		return ImmutableSet.copyOf(documentIdsOfChildren.values());
	}

	/**
	 * Both modes use search type DRIVE_FILE; an empty set is passed on as an empty list.
	 */
	private void addToSolrIndexQueue(final Set<DocumentId> documents, final boolean fullIndex) {
		if (fullIndex) {
			_solrIndexQueue.queueFullIndex(toSearchableIds(documents), SearchType.DRIVE_FILE);
		} else {
			_solrIndexQueue.queueMetadataAtomicUpdate(toSearchableIds(documents), SearchType.DRIVE_FILE);
		}
	}

	private static List<SearchableId> toSearchableIds(Collection<DocumentId> documentIds) {
		return documentIds.stream()
				.map(SolrIndexQueueProducer::toSearchableId)
				.collect(Collectors.toList());
	}

	private static SearchableId toSearchableId(DocumentId documentId) {
		// The SearchableId is built from the document's canonical search id string rather than
		// from the id object itself.
		return SearchableId.Companion.fromCanonicalId(documentId.toSearchId());
	}

	public void reindexFull() {
		// Requests a reindex for every search type registered under the drive app, with null for
		// the queue's second parameter.
		_solrIndexQueue.reindex(SearchType.Companion.getByAppName(JustApp.DRIVE), null);
	}

	/**
	 * The transaction stays open while the stream is consumed, and each id is queued in its own
	 * one-element update, so no list of all ids is built.
	 */
	@Transactional
	public void reindexMetadata() {
		_documentService.streamAllSearchableDocumentIds()
				.forEach(documentId -> _solrIndexQueue.queueMetadataAtomicUpdate(
						List.of(toSearchableId(documentId)),
						SearchType.DRIVE_FILE));
	}
}
