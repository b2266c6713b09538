// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared;

import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument;
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;
import de.braretix.search.shared.model.TenantId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Loads the documents of one app for the {@link SolrIndexHandler}. The handler calls the loader bean (so through its
 * transactional proxy); the methods it calls must stay overridable.
 */
public abstract class DefaultSolrIndexDataLoader {

    private final JustApp _app;

    private final SolrIndexQueue _solrIndexQueue;

    /**
     * @param version the data version of the loader; the maker's library reindexes when it changes, here the program's
     *     own version-update processors (REINDEX_SOLR) do that
     */
    protected DefaultSolrIndexDataLoader(final JustApp app, final String version, final SolrIndexQueue solrIndexQueue) {
        _app = app;
        _solrIndexQueue = solrIndexQueue;
    }

    public JustApp getApp() {
        return _app;
    }

    /** The documents to replace, by id; ids left out are removed from the index. */
    public abstract Map<SearchableId, JustSocialFullUpdateSolrDocument> loadFullData(List<SearchableId> ids,
            LoaderContext context);

    /** The metadata to set, by id; ids left out are removed from the index. */
    public abstract Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(List<SearchableId> ids,
            LoaderContext context);

    public abstract @Nullable Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument> loadContentData(
            List<SearchableId> ids, LoaderContext context);

    public abstract Stream<SearchableId> getAllSearchableIdForType(SearchType type, @Nullable TenantId tenantId);

    /** Queues a full index of all ids of the given types. */
    public void handleReindexForTypes(final Set<? extends SearchType> types, final @Nullable TenantId tenantId) {
        for (final SearchType type : types) {
            try (Stream<SearchableId> ids = getAllSearchableIdForType(type, tenantId)) {
                _solrIndexQueue.queueFullIndex(ids.collect(Collectors.toList()), type);
            }
        }
    }
}
