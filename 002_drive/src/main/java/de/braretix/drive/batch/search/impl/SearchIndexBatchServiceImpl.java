/*
 * On a fixed delay, drains a database queue of index requests in batches of up to fetchsize
 * entries. For each batch it groups the entries by document, loads the index data and builds
 * atomic Solr updates for searchable documents and deletes for the rest. These are sent as one
 * combined request, falling back to one call per document, then committed. Queue entries are
 * deleted afterwards, except after a permission-service failure: then they are returned to the
 * queue and the loop sleeps with a doubling backoff. A ping guarded by an atomic flag skips the
 * whole run while Solr is unreachable and logs only when it becomes unreachable.
 */
package de.braretix.drive.batch.search.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.braretix.drive.batch.search.IndexerData;
import de.braretix.drive.batch.search.SearchIndexDataService;
import de.braretix.drive.batch.search.SearchIndexFieldGroup;
import de.braretix.drive.batch.search.SearchIndexPublisher;
import de.braretix.drive.batch.search.SearchUtils;
import de.braretix.drive.batch.search.SolrDocumentWrapper;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.permission.client.rest.PermissionRequestFailedExeception;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.http.ParseException;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
@ParametersAreNonnullByDefault
public class SearchIndexBatchServiceImpl {

  private static final Logger LOG = LoggerFactory.getLogger(SearchIndexBatchServiceImpl.class);
  /**
   * Cap for the backoff sleep, 300000 ms.
   */
  private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);
  /**
   * Base backoff of 1000 ms, doubled for each consecutive permission failure.
   */
  private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

  private final SearchIndexQueueDAO _searchIndexQueueDAO;
  private final SolrClient _writeSolrClient;
  private final SearchIndexConfiguration _indexConfig;
  private final Clock _clock;
  /**
   * Starts true so the first failed ping logs an error; later failures stay silent until a
   * successful ping sets it back to true.
   */
  private final AtomicBoolean _solrAvailable = new AtomicBoolean(true);
  private final SearchIndexDataService _searchIndexDataService;
  private final SearchIndexPublisher _searchIndexPublisher;

  @Autowired
  public SearchIndexBatchServiceImpl(final SearchIndexQueueDAO searchIndexQueueDAO,
      final SearchIndexDataService searchIndexDataService,
      @Qualifier("writeSolrClient") final SolrClient writeSolrClient,
      final Clock clock,
      final SearchIndexConfiguration searchIndexConfiguration,
      final SearchIndexPublisher searchIndexPublisher) {
    _searchIndexQueueDAO = searchIndexQueueDAO;
    _searchIndexDataService = searchIndexDataService;
    _writeSolrClient = writeSolrClient;
    _clock = clock;
    _indexConfig = searchIndexConfiguration;
    _searchIndexPublisher = searchIndexPublisher;
  }

  @Scheduled(fixedDelayString = "${just.drive.search.queue.delay:2000}")
  public void updateSearchIndex() {

    // The cutoff is now minus maxMinutesInProcess (20 minutes by default); the same cutoff is
    // passed when entries are loaded below.
    if (!_searchIndexQueueDAO.hasEntries(_clock.instant().minus(Duration.ofMinutes(_indexConfig.getMaxMinutesInProcess())))) {
      // no entries, nothing to do
      return;
    }

    // The ping happens only once there is work, so an idle queue causes no Solr traffic.
    if (!isSolrAvailable()) {
      LOG.warn("Indexing currently not possible because required systems are not available. Retrying later...");
      return;
    }

    List<SearchIndexQueueEntryBO> entries;
    // Counts consecutive permission failures within this run and feeds sleepTime; it resets to 0
    // after any successful batch.
    int processErrorCount = 0;

    // Each pass handles one batch. The loop ends only when a fetch returns nothing, so entries
    // returned to the queue after a permission failure are fetched again after the sleep.
    do {
      StopWatch stopwatch = new StopWatch("update search index -  batchSize: " + _indexConfig.getFetchsize());
      stopwatch.start("load entries from db");
      entries = _searchIndexQueueDAO.getEntries(_clock.instant(), _clock.instant().minus(Duration.ofMinutes(_indexConfig.getMaxMinutesInProcess())), _indexConfig.getFetchsize());
      stopwatch.stop();

      if (!entries.isEmpty()) {
        boolean skipEntryDeletion = false;
        try {
          stopwatch.start("process entries");
          // Several queue entries for the same document collapse into one key with the set of
          // their index types, so each document is indexed once per batch.
          final ImmutableSetMultimap<DocumentId, SearchIndexType> documents = entriesToIndexTypeMap(entries);
          indexDocuments(documents, _searchIndexDataService.getIndexData(documents));
          stopwatch.stop();
          // Success means error state resets
          processErrorCount = 0;
        } catch (final PermissionRequestFailedExeception e) {
          // If the permission service request fails we have to keep the entries
          LOG.warn("Failed to index items from the search index queue, permission service request fails. "
              + "Index entries will be kept and indexed again.", e);
          // This is the only path that keeps the entries. After a RuntimeException or
          // DriveSearchIndexUpdateException the else branch below still deletes them, so those
          // documents are not retried.
          skipEntryDeletion = true;
        } catch (final RuntimeException | DriveSearchIndexUpdateException e) {
          // NOSONAR: Catch Exception because we have to prevent that errors here stops all processing
          LOG.error("Failed to (re-)index the documents fetched from the search index queue! Index of these documents will be skipped!", e);
        } finally {

          if (skipEntryDeletion) {
            // Clearing the in-progress mark lets the next fetch in this loop pick the same entries
            // up again.
            _searchIndexQueueDAO.unmarkEntriesInProgress(entries.stream().map(SearchIndexQueueEntryBO::getId).collect(Collectors.toSet()));
            // Throttle the next request in case of an error
            try {
              processErrorCount++;
              // Example: errorCount 1 sleeps 1000 ms, errorCount 3 sleeps 4000 ms.
              Thread.sleep(sleepTime(processErrorCount));
            } catch (final InterruptedException e) {
              // Restores the interrupt flag; the loop keeps running.
              Thread.currentThread().interrupt();
            }
          } else {
            // Runs after success and after the general error path alike.
            _searchIndexQueueDAO.delete(FluentIterable.from(entries).transform(SearchIndexQueueEntryBO::getId).toSet());
            LOG.debug(stopwatch.prettyPrint());
          }
        }
      }
    } while (entries.size() > 0);

  }

  /**
   * Sends all adds and deletes for the batch in one request. If that request fails, it retries
   * each document separately and keys every failure by its document. The commit runs in every
   * case, and a DriveSearchIndexUpdateException is thrown only when at least one single retry
   * failed.
   */
  @VisibleForTesting
  void indexDocuments(final ImmutableSetMultimap<DocumentId, SearchIndexType> documents,
      final IndexerData indexData) throws DriveSearchIndexUpdateException {
    ImmutableSetMultimap.Builder<DocumentId, Exception> errorCollector = ImmutableSetMultimap.builder();
    try {
      // we have to collect the updates so one update error can be skipped
      ImmutableMap.Builder<DocumentId, SolrInputDocument> solrDocumentsBuilder = ImmutableMap.builder();
      documents.asMap().forEach((documentId, indexTypes) -> {
        // A document whose current version is not searchable gets no Solr document, so it lands in
        // the delete set below.
        DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
        if (SearchUtils.isSearchable(documentVersion)) {
          ImmutableSet<SearchIndexFieldGroup> fieldGroups = SearchIndexFieldGroup.forIndexType(indexTypes);
          solrDocumentsBuilder.put(documentId, update(documentVersion, indexData, fieldGroups));
          // The next step is to send out messages to any 3rd party that is interested in item changes.
          fieldGroups.forEach((fieldGroup) -> {
            // Publishing happens while the batch is still being built, before any Solr request, so
            // it occurs even if the Solr update later fails.
            fieldGroup.publish(documentVersion, _searchIndexPublisher);
          });
        }
      });
      ImmutableMap<DocumentId, SolrInputDocument> solrDocuments = solrDocumentsBuilder.build();
      // Example: document keys {A, B, C} with Solr documents built for {A, C} give a delete set of
      // {B}.
      Sets.SetView<DocumentId> documentsToDelete = Sets.difference(documents.keySet(), solrDocuments.keySet());

      try {
        // this request is able to send update and delete operations together
        UpdateRequest req = new MultiOperationUpdateRequest();

        ImmutableList<SolrInputDocument> solrDocumentList = ImmutableList.copyOf(solrDocuments.values());
        // Adding an empty list is skipped, so a request with only deletes carries no add section.
        if (!solrDocumentList.isEmpty()) {
          req.add(solrDocumentList);
        }
        // Maps each id to its search id and removes duplicates before building the list.
        ImmutableList<String> documentsToDeleteList = FluentIterable.from(documentsToDelete)
            .transform(DocumentId::toSearchId)
            .toSet()
            .asList();
        if (!documentsToDeleteList.isEmpty()) {
          req.deleteById(documentsToDeleteList);
        }
        // Skips the network call when there is nothing to add or delete.
        if (!solrDocumentList.isEmpty() || !documentsToDelete.isEmpty()) {
          req.process(_writeSolrClient);
        }
      } catch (SolrServerException | SolrException | ParseException | IOException e) {
        LOG.warn("got exception during bulk solr update, falling back to single update", e);
        /*
         * on any error we retry the updates one-by-one so that the error can be assigned to the
         * documents correctly
         */
        retryIndex(solrDocuments, errorCollector::put);
        retryDelete(documentsToDelete, errorCollector::put);
      }
    } finally {
      try {
        // The commit sits in finally, so it also runs when building the batch throws. Its
        // arguments are waitFlush false, waitSearcher true and the configured soft-commit flag. A
        // failed commit is only logged and does not count as a document error.
        _writeSolrClient.commit(false, true, _indexConfig.isUseSoftCommit());
      } catch (SolrServerException | SolrException | ParseException | IOException e) {
        LOG.error("Failed to commit solr updates", e);
      }
    }
    // Only failures from the single-document retries reach this set; errors from the bulk request
    // itself are not included.
    ImmutableSetMultimap<DocumentId, Exception> errors = errorCollector.build();
    if (!errors.isEmpty()) {
      throw new DriveSearchIndexUpdateException(errors);
    }
  }

  /**
   * Doubles the 1000 ms base once per error after the first and caps the result at 300000 ms. For
   * example, 9 errors give 256000 ms, and 10 errors reach 512000, which returns the cap. An
   * errorCount of 0 or less returns 1000 ms.
   */
  private static long sleepTime(final int errorCount) {
    long current = WAIT_ON_ERROR_MILLIS_STEP;
    for (int i = 1; i < errorCount; i++) {
      current += current;
      if (current > MAX_WAIT_ON_ERROR_MILLIS) {
        return MAX_WAIT_ON_ERROR_MILLIS;
      }
    }
    return current;
  }

  /**
   * Deletes ids one at a time; a failure is recorded for its document and the loop continues with
   * the next id.
   */
  private void retryDelete(final Set<DocumentId> documentsToDelete,
      final BiConsumer<DocumentId, Exception> errorCollector) {
    for (DocumentId delete : documentsToDelete) {
      try {
        _writeSolrClient.deleteById(delete.toSearchId());
      } catch (SolrServerException | SolrException | ParseException | IOException singleTry) {
        errorCollector.accept(delete, singleTry);
      }
    }
  }

  /**
   * Adds documents one at a time, recording each failure against its document id and carrying on.
   */
  private void retryIndex(final ImmutableMap<DocumentId, SolrInputDocument> solrDocuments,
      final BiConsumer<DocumentId, Exception> errorCollector) {
    solrDocuments.forEach((documentId, solrDocument) -> {
      try {
        _writeSolrClient.add(solrDocument);
      } catch (SolrServerException | SolrException | ParseException | IOException singleTry) {
        errorCollector.accept(documentId, singleTry);
      }
    });
  }

  /**
   * Null and empty both map to null, so an empty value list sends a null "set", which Solr atomic
   * updates treat as removing the field.
   */
  @CheckForNull
  private static List<String> nullableList(@Nullable Iterable<String> values) {
    if (values == null || Iterables.isEmpty(values)) {
      return null;
    } else {
      return Lists.newArrayList(values);
    }
  }

  /**
   * Builds a partial document: the id plus one {"set": value} map per field. Solr then replaces
   * only those fields of the stored document. Each field group writes its fields through the
   * wrapper; writing the same field name again replaces the earlier value.
   */
  @Nonnull
  private static SolrInputDocument update(final DocumentVersionBO documentVersion,
      final IndexerData indexData, final ImmutableSet<SearchIndexFieldGroup> fieldGroups) {
    SolrInputDocument solrDocument = new SolrInputDocument();
    solrDocument.setField("id", documentVersion.getDocumentId().toSearchId());
    SolrDocumentWrapper solrDocumentWrapper = new SolrDocumentWrapper() {

      private void atomicUpdateField(@Nonnull final String fieldName, @Nullable final Object value) {
        solrDocument.setField(fieldName, Collections.singletonMap("set", value));
      }

      @Override
      public void setValue(final String fieldName, final String value) {
        atomicUpdateField(fieldName, value);
      }

      @Override
      public void setValues(final String fieldName, final Iterable<String> values) {
        atomicUpdateField(fieldName, nullableList(values));
      }

    };
    fieldGroups.forEach(field -> {
      field.setValues(solrDocumentWrapper, documentVersion, indexData);
    });

    return solrDocument;
  }

  /**
   * Duplicate document and index type pairs are merged by the set multimap.
   */
  @Nonnull
  private static ImmutableSetMultimap<DocumentId, SearchIndexType> entriesToIndexTypeMap(final List<SearchIndexQueueEntryBO> entries) {
    return entries.stream()
        .collect(ImmutableSetMultimap.toImmutableSetMultimap(SearchIndexQueueEntryBO::getDocumentId, SearchIndexQueueEntryBO::getIndexType));
  }

  /**
   * Checks if requires systems are available. Currently it only checks, that solr is pingable.
   * It updates {@link #_solrAvailable} and returns the current readiness state.
   * 
   * @return true if all required systems are available
   */
  private boolean isSolrAvailable() {
    try {
      _writeSolrClient.ping();
      _solrAvailable.set(true);
    } catch (SolrServerException | IOException | RuntimeException e) {
      // getAndSet logs only on the change from available to unavailable, so repeated failures
      // write a single error.
      if (_solrAvailable.getAndSet(false)) {
        LOG.error("Reindexing not possible. Solr server is not ready ({})", e.getMessage());
      }
    }
    // True right after a successful ping and false after any caught failure.
    return _solrAvailable.get();
  }

}
