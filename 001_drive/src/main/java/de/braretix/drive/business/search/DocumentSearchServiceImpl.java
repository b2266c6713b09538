/*
 * Runs document searches against Solr and turns the raw hits into result entries that point at
 * each document's current version. search builds the query from DriveSearchParameters plus app and
 * role filters, posts it, and hands the hits to transformResultEntries, which asks FolderService
 * for current version ids and loads the version objects from FileService and FolderService.
 * reindexAllDocuments clears this app's documents from the index and queues every document again
 * in two queues.
 */
package de.braretix.drive.business.search;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.permission.client.model.Role;
import de.braretix.search.shared.SolrIndexQueue;
import de.braretix.search.shared.model.SearchType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DocumentSearchServiceImpl implements DocumentSearchService
{
	private static final Logger LOG = LoggerFactory.getLogger(DocumentSearchServiceImpl.class);


	/**
	 * Name of the solr query handler used for document searches
	 */
	private static final String DRIVE_SEARCH_QUERY_HANDLER = "driveSearch";
	private final SolrClient _solrClient;
	private final SearchIndexQueueDAO _searchIndexQueueDAO;
	private final FolderService _folderService;
	private final FileService _fileService;
	private final SolrIndexQueue _solrIndexQueue;

	@Autowired
	public DocumentSearchServiceImpl(@Qualifier("readSolrClient") final SolrClient solrClient, final FolderService folderService,
		final FileService fileService, final SearchIndexQueueDAO searchIndexQueueDAO, final SolrIndexQueue solrIndexQueue)
	{
		_solrClient = solrClient;
		_folderService = folderService;
		_fileService = fileService;
		_searchIndexQueueDAO = searchIndexQueueDAO;
		_solrIndexQueue = solrIndexQueue;
	}

	@Override
	public DocumentSearchResultBO search(final SearchAuthorizationContext authCtx,
		final DriveSearchParameters searchParameters) throws DocumentSearchException
	{
		// An empty search text becomes the match-all query "*", so a search with only filters
		// still returns documents.
		final SolrQuery query = new SolrQuery(searchParameters._searchText.isEmpty() ? "*" : searchParameters._searchText);
		query.setRequestHandler(DRIVE_SEARCH_QUERY_HANDLER);

		// Limit and offset become Solr rows and start; when absent, Solr's own defaults apply.
		if(searchParameters._limit.isPresent())
		{
			query.setRows(searchParameters._limit.get());
		}

		if(searchParameters._offset.isPresent())
		{
			query.setStart(searchParameters._offset.get());
		}

		if(searchParameters._sortParams.isPresent())
		{
			query.setSort(SolrQueryBuilder.toSolrSortClause(searchParameters._sortParams.get()));
		}

		query.setFilterQueries(Iterables.toArray(getFilterQueries(authCtx, searchParameters), String.class));
		try
		{
			// Sent as POST, so the parameters travel in the request body rather than the URL.
			final QueryResponse response = _solrClient.query(query, SolrRequest.METHOD.POST);

			final ImmutableList<SolrResultDocument> entries = ImmutableList
			    .copyOf(response.getBeans(SolrResultDocumentBean.class));
			// numFound is the total hit count before paging, while the entries hold only the
			// current page; e.g. limit 20 over 57 hits gives at most 20 entries and 57 as the
			// total.
			return new DocumentSearchResultBO(transformResultEntries(entries), response.getResults().getNumFound());
		}
		catch(final SolrServerException | IOException e)
		{
			// Only Solr and I/O failures are wrapped; runtime exceptions from the client or from
			// the version lookups pass through unchanged.
			throw new DocumentSearchException("Failed to execute search query", e);
		}
	}

	@Nonnull
	private ImmutableList<DocumentSearchResultEntryBO> transformResultEntries(final List<SolrResultDocument> entries)
	{
		// resolve most recent versions of found documents
		final ImmutableSet<DocumentId> documents = FluentIterable //
		    .from(entries) //
		    .transform(SolrResultDocument::getId) //
		    .toSet();
		// First pass: the current published version of every hit's document.
		final ImmutableMap<DocumentId, DocumentVersionId> currentPublic = _folderService
		    .getCurrentVersionsOfDocuments(documents, PublishedFilter.ONLY_PUBLISHED);
		// True when the hit is itself its document's current published version; such hits need no
		// further lookup.
		Predicate<SolrResultDocument> isCurrentPublic = entry -> Objects.equal(entry.getDocumentVersionId(),
				currentPublic.get(entry.getId()));
		// Second pass only for the remaining hits, resolving the current version whether published
		// or private.
		final ImmutableMap<DocumentId, DocumentVersionId> currentPrivate = _folderService
		    .getCurrentVersionsOfDocuments(FluentIterable.from(entries) //
		        .filter(Predicates.not(isCurrentPublic)) //
		        .transform(SolrResultDocument::getId) //
		        .toSet(), PublishedFilter.PUBLISHED_OR_PRIVATE);

		// Union of hit versions and both kinds of current versions, so one batch load per service
		// covers every lookup below.
		final ImmutableSet<DocumentVersionId> ids = FluentIterable.from(entries) //
				.transform(SolrResultDocument::getDocumentVersionId) //
				.append(currentPrivate.values()) //
				.append(currentPublic.values()) //
				.toSet();
		final Map<DocumentVersionId, DocumentVersionBO> existingDocumentVersions = new HashMap<>(ids.size());

		existingDocumentVersions.putAll(_fileService.getVersionsByIds(ids));
		// Folder versions are put after file versions and win if the same id comes back from both.
		existingDocumentVersions.putAll(_folderService.getFolderVersionsByIds(ids));

		return FluentIterable //
		    .from(entries) //
		    .transform(input ->
		    {
			    // Null when neither service returned the hit's version.
			    final DocumentVersionBO documentVersionBO = existingDocumentVersions.get(input.getDocumentVersionId());
			    final DocumentVersionBO current;
			    if(isCurrentPublic.apply(input))
			    {
				    current = documentVersionBO;
			    }
			    else
			    {

				    // A hit that is public or could not be loaded is replaced by its document's
				    // current published version, a private hit by the published-or-private one;
				    // e.g. public hit v1 of document D whose current published version is v3
				    // yields an entry wrapping v3.
				    final ImmutableMap<DocumentId, DocumentVersionId> m = (documentVersionBO == null
				        || documentVersionBO.isPublic() ? currentPublic : currentPrivate);
				    current = existingDocumentVersions.get(m.get(input.getId()));
			    }
			    // Unresolvable hits become null and are dropped by the filter below, so the list
			    // can be shorter than the page; there is no deduplication, so two hits resolving
			    // to the same current version both stay.
			    return current != null ? new DocumentSearchResultEntryBO(current, input.getParentFolderIds()) : null;
		    }) //
		    .filter(Predicates.notNull()) //
		    .toList();
	}

	/**
	 * Build a list of filter queries to be applied on the solr query.
	 * Every filter query will be applied on the result and will be cached separately.
	 */
	@Nonnull
	private ImmutableList<String> getFilterQueries(final SearchAuthorizationContext authCtx,
			final DriveSearchParameters sp)
	{
		final ImmutableList.Builder<String> result = ImmutableList.builder();
		if(sp._searchInFolder.isPresent())
		{
			result.add(SolrQueryBuilder.getFilterQuery(DriveSolrSearchField.PARENT_FOLDER_ID,
				sp._searchInFolder.get().getId().toString()));
		}
		if(sp._parentItemType.isPresent())
		{
			result.add(SolrQueryBuilder.getFilterQuery(DriveSolrSearchField.PARENT_ITEM_TYPE,
				sp._parentItemType.get().name()));
		}
		if(sp._grandmaItemId.isPresent())
		{
			result.add(SolrQueryBuilder.getFilterQuery(DriveSolrSearchField.GRANDMA_ITEM_ID,
				sp._grandmaItemId.get().getId()));
		}
		result.add(SolrQueryBuilder.getFilterQuery(DriveSolrSearchField.JUST_APP_ID, JUST_DRIVE_APP_ID));
		// Matches documents visible to any of the context's roles; roles are turned into their
		// string form and deduplicated.
		result.add(SolrQueryBuilder.orFilterQuery(DriveSolrSearchField.VISIBLE_FOR_ROLES,
				authCtx.getSearchRoles().stream().map(Role::asString).collect(ImmutableSet.toImmutableSet())));

		return result.build();
	}

	@Override
	public void reindexAllDocuments()
	{
		try
		{
			// Removes only this app's documents, matched by the same app id filter that every
			// search applies.
			_solrClient.deleteByQuery(SolrQueryBuilder.getFilterQuery(DriveSolrSearchField.JUST_APP_ID, JUST_DRIVE_APP_ID));
		}
		catch(SolrServerException | IOException e)
		{
			// continue with reindexing anyway
			LOG.error("existing drive documents could not be deleted from solr", e);
		}
		finally
		{
			// In finally, so documents are queued even when the delete fails; a runtime exception
			// from the delete still propagates afterwards and skips the generic queue below.
			_searchIndexQueueDAO.insertAllDocuments(SearchIndexType.ALL);
		}
		// also queue them in the generic solr index queue
		_solrIndexQueue.reindex(ImmutableSet.of(SearchType.DOCUMENT), null);
	}
}
