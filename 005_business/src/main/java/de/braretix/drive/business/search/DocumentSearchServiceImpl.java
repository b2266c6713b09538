/*
 * Runs drive searches against Solr and turns the hits into result entries that point at the
 * version a caller should see. createQuery builds the query text, paging, sort and filter queries,
 * and search sends it and maps the response rows to beans. transformResultEntries then decides a
 * version for each hit. It asks the folder service for current published and current private
 * versions, and loads version objects from both the file and folder services. Hits with no
 * resolvable version are dropped. reindexAllDocuments only enqueues every document for a full
 * reindex.
 */
package de.braretix.drive.business.search;

import static com.google.common.base.Predicates.not;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Iterables.toArray;
import static de.braretix.drive.business.search.SolrQueryBuilder.getFilterQuery;
import static de.braretix.drive.business.search.SolrQueryBuilder.orFilterQuery;
import static de.braretix.drive.business.search.SolrQueryBuilder.toSolrSortClause;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.permission.client.model.Role;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest.METHOD;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DocumentSearchServiceImpl implements DocumentSearchService {
    /**
     * Solr request handler used for drive searches.
     */
    private static final String DRIVE_SEARCH_QUERY_HANDLER = "driveSearch";

    private final SolrClient _solrClient;
    private final SearchIndexQueueDAO _searchIndexQueueDAO;
    private final FolderService _folderService;
    private final FileService _fileService;

    @Autowired
    public DocumentSearchServiceImpl(@Qualifier("readSolrClient") SolrClient solrClient,
                                     FolderService folderService, FileService fileService,
                                     SearchIndexQueueDAO searchIndexQueueDAO) {
        _solrClient = solrClient;
        _folderService = folderService;
        _fileService = fileService;
        _searchIndexQueueDAO = searchIndexQueueDAO;
    }

    @Override
    public DocumentSearchResultBO search(SearchAuthorizationContext authCtx,
                                         DriveSearchParameters searchParameters) throws DocumentSearchException {
        SolrQuery query = createQuery(authCtx, searchParameters);
        try {
            // POST carries the parameters in the request body, so a long role filter does not
            // lengthen the request URL.
            QueryResponse response = _solrClient.query(query, METHOD.POST);
            ImmutableList<SolrResultDocument> entries = copyOf(response.getBeans(SolrResultDocumentBean.class));
            // numFound counts all matches in Solr, not the returned rows. Because unresolvable
            // hits are removed afterwards, the list can be shorter than both the requested rows
            // and this total.
            return new DocumentSearchResultBO(transformResultEntries(entries), response.getResults().getNumFound());
        } catch (SolrServerException | IOException e) {
            throw new DocumentSearchException("Failed to execute search query", e);
        }
    }

    @Nonnull
    private ImmutableList<DocumentSearchResultEntryBO> transformResultEntries(List<SolrResultDocument> entries) {
        ImmutableSet<DocumentId> documents;
        // The distinct document ids of all hits, used for both current-version lookups.
        documents = FluentIterable.from(entries).transform(SolrResultDocument::getId).toSet();

        // Holds the current published version per document. Documents without one are absent, so
        // lookups for them return null.
        ImmutableMap<DocumentId, DocumentVersionId> currentPublic = _folderService.getCurrentVersionsOfDocuments(documents, PublishedFilter.ONLY_PUBLISHED);

        // True when the indexed version of a hit is the current published one. For a document with
        // no published version, the lookup gives null and the predicate is false.
        Predicate<SolrResultDocument> isCurrentPublic = entry -> Objects.equal(entry.getDocumentVersionId(), currentPublic.get(entry.getId()));
        // Only hits that are not the current published version need the wider lookup, which also
        // returns private current versions.
        ImmutableMap<DocumentId, DocumentVersionId> currentPrivate = _folderService.getCurrentVersionsOfDocuments(FluentIterable.from(entries).filter(not(isCurrentPublic)).transform(SolrResultDocument::getId).toSet(),
                                                                                                                  PublishedFilter.PUBLISHED_OR_PRIVATE);

        // Gathers every version id that might be shown, the indexed ones plus both current maps,
        // so each service is asked only once.
        ImmutableSet<DocumentVersionId> ids = FluentIterable.from(entries).transform(SolrResultDocument::getDocumentVersionId)
                                                  .append(currentPrivate.values())
                                                  .append(currentPublic.values())
                                                  .toSet();
        // A hit can be a file or a folder, so versions from both services are merged into one map
        // keyed by version id.
        Map<DocumentVersionId, DocumentVersionBO> existingDocumentVersions = new HashMap<>(ids.size());
        existingDocumentVersions.putAll(_fileService.getVersionsByIds(ids));
        existingDocumentVersions.putAll(_folderService.getFolderVersionsByIds(ids));

        return FluentIterable.from(entries).transform(entry -> {
                                      DocumentVersionBO documentVersionBO = existingDocumentVersions.get(entry.getDocumentVersionId());
                                      DocumentVersionBO current;
                                      // Chooses the version to show for each hit. A current
                                      // published hit is shown as is. A hit whose loaded version
                                      // is private uses the private-or-published current version.
                                      // A hit whose version is public or missing falls back to the
                                      // current published one. For example, a hit indexed at
                                      // public version v1, while v2 is the current published
                                      // version, is shown as v2.
                                      if (isCurrentPublic.apply(entry)) {
                                        current = documentVersionBO;
                                      } else {
                                        ImmutableMap<DocumentId, DocumentVersionId> m = documentVersionBO != null && !documentVersionBO.isPublic() ? currentPrivate : currentPublic;
                                        // If the document is missing from the chosen map, this
                                        // looks up a null key in the HashMap, which returns null,
                                        // and the hit is dropped below.
                                        current = existingDocumentVersions.get(m.get(entry.getId()));
                                      }
                                      // A null result is removed by the notNull filter, so the
                                      // order of the remaining hits follows Solr's order.
                                      return current != null
                                             ? new DocumentSearchResultEntryBO(current, entry.getParentFolderIds())
                                             : null;

                                  }).filter(notNull()).toList();
    }

    @Nonnull
    private SolrQuery createQuery(SearchAuthorizationContext authCtx, DriveSearchParameters searchParameters) {
        // An empty search text is replaced by "*" so the query string is never empty.
        SolrQuery query = new SolrQuery(searchParameters._searchText.isEmpty() ? "*" : searchParameters._searchText);
        query.setRequestHandler(DRIVE_SEARCH_QUERY_HANDLER);
        // Rows, start and sort are set only when given. Otherwise the request handler's defaults
        // apply.
        if (searchParameters._limit.isPresent()) {
            query.setRows(searchParameters._limit.get());
        }
        if (searchParameters._offset.isPresent()) {
            query.setStart(searchParameters._offset.get());
        }
        if (searchParameters._sortParams.isPresent()) {
            query.setSort(toSolrSortClause(searchParameters._sortParams.get()));
        }
        // Each string becomes a separate Solr filter query, and a document must satisfy all of
        // them.
        query.setFilterQueries(toArray(getFilterQueries(authCtx, searchParameters), String.class));
        return query;
    }

    @Nonnull
    private ImmutableList<String> getFilterQueries(SearchAuthorizationContext authCtx,
                                                   DriveSearchParameters sp) {
        ImmutableList.Builder<String> result = ImmutableList.builder();
        // The folder, parent item type and grandma item filters are each optional and added only
        // when present.
        if (sp._searchInFolder.isPresent()) {
            result.add(getFilterQuery(DriveSolrSearchField.PARENT_FOLDER_ID,
                                      sp._searchInFolder.get().getId().toString()));
        }
        if (sp._parentItemType.isPresent()) {
            result.add(getFilterQuery(DriveSolrSearchField.PARENT_ITEM_TYPE, sp._parentItemType.get().name()));
        }
        if (sp._grandmaItemId.isPresent()) {
            result.add(getFilterQuery(DriveSolrSearchField.GRANDMA_ITEM_ID, sp._grandmaItemId.get().getId()));
        }
        // Every search is restricted to documents indexed under the app id DRIVE.
        result.add(getFilterQuery(DriveSolrSearchField.JUST_APP_ID, "DRIVE"));
        // The caller's search roles, converted to strings, are combined into one filter on the
        // visible-for-roles field through orFilterQuery.
        result.add(orFilterQuery(DriveSolrSearchField.VISIBLE_FOR_ROLES, authCtx.getSearchRoles()
                                                                                .stream()
                                                                                .map(Role::asString)
                                                                                .collect(toImmutableSet())));
        return result.build();
    }

    @Override
    public void reindexAllDocuments() {
        // Only enqueues the documents. The actual indexing is done by whatever consumes the queue.
        _searchIndexQueueDAO.insertAllDocuments(SearchIndexType.ALL);
    }
}
