// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared;

import de.braretix.search.shared.model.JustSocialSolrDocument;
import de.braretix.search.shared.model.SearchParam;
import de.braretix.search.shared.model.SearchResponse;
import de.braretix.search.shared.model.SearchResult;
import de.braretix.search.shared.model.SearchableId;
import de.braretix.search.shared.model.SortDirection;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * The search service, answered from the Solr core the documents are indexed into. A search finds the documents of the
 * asked types and apps that match the text (in {@code title}, {@code content}, {@code tags}) and the additional-field
 * filters, and that are visible to the profile: shares of the tenant whose {@code visible_for_roles} hold the profile's
 * own role, the tenant's role, {@code ALL} or {@code LOGGED_IN}, and the documents whose {@code parent_id} is such a
 * share. (User-group memberships are not resolved here.)
 */
public class SearchServiceInternalConnector implements AutoCloseable {

    private final SolrClient _searchClient;

    private final SolrClient _indexClient;

    public SearchServiceInternalConnector(final SolrClient searchClient, final SolrClient indexClient) {
        _searchClient = searchClient;
        _indexClient = indexClient;
    }

    public SearchResponse search(final SearchParam param) {
        final SolrQuery query = new SolrQuery(param.query() == null || param.query().isBlank() ? "*:*" : param.query());
        query.set("defType", "edismax");
        query.set("qf", "title content tags");
        query.addFilterQuery(anyOf("search_type", param.types().stream().map(Enum::name).toList()));
        query.addFilterQuery(anyOf("just_app_id", param.apps().stream().map(Enum::name).toList()));
        param.additionalFields().forEach((field, values) -> query.addFilterQuery(anyOf(field, values)));
        final String tenant = param.tenantId().id().toString();
        query.set("visibleShare", anyOf("tenant_id", List.of(tenant)) + " AND " + anyOf("visible_for_roles",
                List.of("PROFILE," + param.profileId().id(), "TENANT," + tenant, "ALL", "LOGGED_IN")));
        query.addFilterQuery("_query_:\"{!lucene v=$visibleShare}\""
                + " OR _query_:\"{!join from=id to=parent_id v=$visibleShare}\"");
        query.setSort(switch (param.sortBy()) {
            case NAME -> "name_sort";
            case MODIFY_DATE -> "modify_date";
            case SCORE -> "score";
        }, param.sortDirection() == SortDirection.ASC
                ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
        query.setFields("id");
        query.setStart(param.offset());
        query.setRows(param.limit());
        try {
            final QueryResponse response = _searchClient.query(query);
            return new SearchResponse(response.getResults().stream()
                    .map(d -> new SearchResult(SearchableId.Companion.fromCanonicalId((String) d.getFieldValue("id"))))
                    .collect(Collectors.toList()), response.getResults().getNumFound());
        } catch (SolrServerException | IOException e) {
            throw new IllegalStateException("Search failed", e);
        }
    }

    public void indexSolrDocuments(final List<? extends JustSocialSolrDocument> documents) {
        update(documents, List.of());
    }

    /** Adds the documents, removes the ids, and commits. */
    void update(final Collection<? extends JustSocialSolrDocument> documents, final List<SearchableId> removed) {
        if (documents.isEmpty() && removed.isEmpty()) {
            return;
        }
        final UpdateRequest request = new UpdateRequest();
        documents.forEach(d -> request.add(d.toSolrInputDocument()));
        removed.forEach(id -> request.deleteById(id.toCanonicalId()));
        request.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
        try {
            request.process(_indexClient);
        } catch (SolrServerException | IOException e) {
            throw new IllegalStateException("Index update failed", e);
        }
    }

    private static String anyOf(final String field, final Collection<String> values) {
        return field + ":(" + values.stream().map(ClientUtils::escapeQueryChars).collect(Collectors.joining(" OR "))
                + ")";
    }

    @Override
    public void close() throws IOException {
        _searchClient.close();
        _indexClient.close();
    }
}
