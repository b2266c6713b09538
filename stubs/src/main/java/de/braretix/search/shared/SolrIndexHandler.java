// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared;

import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.JustSocialSolrDocument;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;
import de.braretix.search.shared.model.TenantId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works off the {@link SolrIndexQueue} on a thread of its own: once a second it takes the queued ids, has the app's
 * loader load them in batches, sends the documents to the index through the {@link SearchServiceInternalConnector},
 * removes the ids the loader did not return, and then runs what the loader asked for after sending.
 */
public class SolrIndexHandler implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(SolrIndexHandler.class);

    private static final int BATCH_SIZE = 500;

    private record Work(boolean full, SearchType type) {
    }

    private final Map<JustApp, DefaultSolrIndexDataLoader> _loaders;

    private final SearchServiceInternalConnector _connector;

    private final Map<Work, Set<SearchableId>> _pending = new LinkedHashMap<>();

    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(task -> {
        final Thread thread = new Thread(task, "solr-index-handler");
        thread.setDaemon(true);
        return thread;
    });

    public SolrIndexHandler(final SolrIndexQueue queue, final List<DefaultSolrIndexDataLoader> loaders,
            final SearchServiceInternalConnector connector) {
        _loaders = loaders.stream().collect(Collectors.toMap(DefaultSolrIndexDataLoader::getApp, l -> l));
        _connector = connector;
        _executor.scheduleWithFixedDelay(this::flush, 1, 1, TimeUnit.SECONDS);
        queue.setHandler(this);
    }

    synchronized void add(final boolean full, final SearchType type, final List<SearchableId> ids) {
        _pending.computeIfAbsent(new Work(full, type), w -> new LinkedHashSet<>()).addAll(ids);
    }

    void reindex(final Set<? extends SearchType> types, final @Nullable TenantId tenantId) {
        _executor.execute(() -> types.stream()
                .collect(Collectors.groupingBy(SearchType::getApp, Collectors.toSet()))
                .forEach((app, appTypes) -> {
                    try {
                        loader(app).handleReindexForTypes(appTypes, tenantId);
                    } catch (RuntimeException e) {
                        LOG.error("Could not reindex {} of {}", appTypes, app, e);
                    }
                }));
    }

    private synchronized Map<Work, Set<SearchableId>> takePending() {
        final Map<Work, Set<SearchableId>> pending = new LinkedHashMap<>(_pending);
        _pending.clear();
        return pending;
    }

    private void flush() {
        takePending().forEach((work, ids) -> {
            final List<SearchableId> all = new ArrayList<>(ids);
            for (int from = 0; from < all.size(); from += BATCH_SIZE) {
                index(work, all.subList(from, Math.min(from + BATCH_SIZE, all.size())));
            }
        });
    }

    private void index(final Work work, final List<SearchableId> ids) {
        try {
            final DefaultSolrIndexDataLoader loader = loader(work.type().getApp());
            final LoaderContext context = new LoaderContext();
            final Map<SearchableId, ? extends JustSocialSolrDocument> documents = work.full()
                    ? loader.loadFullData(ids, context)
                    : loader.loadMetaData(ids, context);
            _connector.update(documents.values(),
                    ids.stream().filter(id -> !documents.containsKey(id)).collect(Collectors.toList()));
            context.sentToSearchService();
        } catch (RuntimeException e) {
            LOG.error("Could not index {} ids of type {}", ids.size(), work.type(), e);
        }
    }

    private DefaultSolrIndexDataLoader loader(final JustApp app) {
        final DefaultSolrIndexDataLoader loader = _loaders.get(app);
        if (loader == null) {
            throw new IllegalStateException("No index data loader for " + app);
        }
        return loader;
    }

    @Override
    public void close() {
        _executor.shutdownNow();
    }
}
