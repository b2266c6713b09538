// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared;

import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;
import de.braretix.search.shared.model.TenantId;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Takes indexing work and hands it to the {@link SolrIndexHandler} (see {@code @EnabledSolrIndexHandler}), which loads
 * the documents through the app's {@link DefaultSolrIndexDataLoader} and writes them to Solr. Where no handler is
 * enabled, the work is dropped.
 */
public class SolrIndexQueue {

    private volatile @Nullable SolrIndexHandler _handler;

    void setHandler(final SolrIndexHandler handler) {
        _handler = handler;
    }

    /** Replaces the indexed documents of these ids (and removes those the loader no longer returns). */
    public void queueFullIndex(final List<SearchableId> ids, final SearchType type) {
        final SolrIndexHandler handler = _handler;
        if (handler != null) {
            handler.add(true, type, ids);
        }
    }

    /** Updates the metadata of the indexed documents of these ids (and removes those the loader no longer returns). */
    public void queueMetadataAtomicUpdate(final List<SearchableId> ids, final SearchType type) {
        final SolrIndexHandler handler = _handler;
        if (handler != null) {
            handler.add(false, type, ids);
        }
    }

    /** Queues a full index of all documents of these types, as their apps' loaders list them. */
    public void reindex(final Set<? extends SearchType> types, final @Nullable TenantId tenantId) {
        final SolrIndexHandler handler = _handler;
        if (handler != null) {
            handler.reindex(types, tenantId);
        }
    }
}
