/*
 * Drains the search index queue into Solr on a fixed schedule. updateSearchIndex first checks that
 * the queue has entries and that a ping to Solr succeeds. It then fetches one batch after another,
 * groups each batch by document id into the requested index types, loads the index data and passes
 * both to indexDocuments. That method turns each document with a current version into an atomic
 * update and each one without into a delete, sends them as one request, falls back to single calls
 * if the bulk call fails, and always commits. Fetched queue entries are deleted whether or not
 * their indexing succeeded.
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
import de.braretix.drive.batch.search.SolrDocumentWrapper;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.toolbox.clock.Clock;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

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

  @Nonnull
  private final SearchIndexQueueDAO _searchIndexQueueDAO;

  @Nonnull
  private final SolrClient _writeSolrClient;

  @Nonnull
  private final SearchIndexConfiguration _indexConfig;

  @Nonnull
  private final Clock _clock;

  /**
   * Holds the outcome of the last ping so an outage is logged once rather than on every run; it
   * starts true so the first failed ping is logged.
   */
  private final AtomicBoolean _solrAvailable = new AtomicBoolean(true);

  private final SearchIndexDataService _searchIndexDataService;

  private final SearchIndexPublisher _searchIndexPublisher;

  @Autowired
  public SearchIndexBatchServiceImpl(
      SearchIndexQueueDAO searchIndexQueueDAO,
      SearchIndexDataService searchIndexDataService,
      @Qualifier("writeSolrClient") @Nonnull SolrClient writeSolrClient,
      Clock clock,
      SearchIndexConfiguration searchIndexConfiguration,
      SearchIndexPublisher searchIndexPublisher)
  {
    this._searchIndexQueueDAO = searchIndexQueueDAO;
    this._searchIndexDataService = searchIndexDataService;
    this._writeSolrClient = writeSolrClient;
    this._clock = clock;
    this._indexConfig = searchIndexConfiguration;
    this._searchIndexPublisher = searchIndexPublisher;
  }

  /**
   * Waits the configured number of milliseconds (2000 by default) after the previous run ends, so
   * one run finishes before the next starts.
   */
  @Scheduled(fixedDelayString = "${just.drive.search.queue.delay:2000}")
  public void updateSearchIndex() {

    // Returns without pinging Solr when the queue reports no entries for the cutoff of now minus
    // the configured minutes (20 by default).
    if (!this._searchIndexQueueDAO.hasEntries(this._clock.now().minusMinutes(this._indexConfig.getMaxMinutesInProcess()))) {
      return;
    }

    // Skipping the run leaves the queue untouched, so its entries are picked up once a later ping
    // succeeds.
    if (!isSolrAvailable()) {
      LOG.warn("Indexing currently not possible because required systems are not available. Retrying later...");
      return;
    }

    boolean more;
    List<SearchIndexQueueEntryBO> entries;
    do {
      final StopWatch stopwatch = new StopWatch("update search index -  batchSize: " + _indexConfig.getFetchsize());
      stopwatch.start("load entries from db");
      // Fetches at most fetchsize entries per pass and passes the same in-process cutoff as the
      // check above, along with the current time.
      entries = this._searchIndexQueueDAO.getEntries(
          this._clock.now(),
          this._clock.now().minusMinutes(this._indexConfig.getMaxMinutesInProcess()),
          this._indexConfig.getFetchsize());
      stopwatch.stop();

      // An empty batch ends the loop, so a single run keeps fetching until the queue returns
      // nothing.
      more = !entries.isEmpty();
      if (more) {
        try {
          stopwatch.start("process entries");
          // Duplicate entries for the same document and type collapse here, so each document is
          // built once per batch.
          final ImmutableSetMultimap<DocumentId, SearchIndexType> documents = entriesToIndexTypeMap(entries);
          indexDocuments(documents, this._searchIndexDataService.getIndexData(documents));
          stopwatch.stop();
        }
        catch (RuntimeException | DriveSearchIndexUpdateException e) {
          LOG.error("Failed to (re-)index the documents fetched from the search index queue! Index of these documents will be skipped!", e);
        }
        finally {
          // Entries are removed even after a failure, so a document that failed to index is not
          // fetched again from this batch.
          this._searchIndexQueueDAO.delete(FluentIterable.from(entries).transform(SearchIndexQueueEntryBO::getId).toSet());
          LOG.info(stopwatch.prettyPrint());
        }
      }
    } while (more);
  }

  /**
   * Throws only after the commit, and only for documents whose single retry also failed; a failure
   * of the bulk request alone is recovered here.
   */
  @VisibleForTesting
  void indexDocuments(ImmutableSetMultimap<DocumentId, SearchIndexType> documents, IndexerData indexData)
      throws DriveSearchIndexUpdateException
  {
    ImmutableSetMultimap.Builder<DocumentId, Exception> errorCollector = ImmutableSetMultimap.builder();
    try {
      final ImmutableMap.Builder<DocumentId, SolrInputDocument> solrDocumentsBuilder = ImmutableMap.builder();
      // Each field group is published as soon as its document is built, before anything is written
      // to Solr, so publishing happens even if the later Solr call fails.
      documents.asMap().forEach((documentId, indexTypes) -> {
        final DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
        // A document with no current version is not built here, so it ends up in the delete set
        // below.
        if (documentVersion != null) {
          final ImmutableSet<SearchIndexFieldGroup> fieldGroups = SearchIndexFieldGroup.forIndexType(indexTypes);
          solrDocumentsBuilder.put(documentId, update(documentVersion, indexData, fieldGroups));
          fieldGroups.forEach(f -> f.publish(documentVersion, this._searchIndexPublisher));
        }
      });

      final ImmutableMap<DocumentId, SolrInputDocument> solrDocuments = solrDocumentsBuilder.build();
      // Example: for documents A and B where only A has a current version, A gets an update and B
      // gets a delete.
      final Sets.SetView<DocumentId> documentsToDelete = Sets.difference(documents.keySet(), solrDocuments.keySet());

      try {
        final UpdateRequest req = new MultiOperationUpdateRequest();
        final ImmutableList<SolrInputDocument> solrDocumentList = ImmutableList.copyOf(solrDocuments.values());
        if (!solrDocumentList.isEmpty()) {
          req.add(solrDocumentList);
        }
        // Ids are mapped to search ids and passed through a set, which removes duplicates before
        // the list is built.
        final ImmutableList<String> documentsToDeleteList = FluentIterable.from(documentsToDelete).transform(DocumentId::toSearchId).toSet().asList();
        if (!documentsToDeleteList.isEmpty()) {
          req.deleteById(documentsToDeleteList);
        }

        // Nothing is sent when the batch produced neither updates nor deletes, for example when
        // the documents map is empty.
        if (!solrDocumentList.isEmpty() || !documentsToDelete.isEmpty()) {
          req.process(this._writeSolrClient);
        }
      }
      catch (SolrServerException | SolrException | ParseException | IOException e) {
        LOG.warn("got exception during bulk solr update, falling back to single update", e);

        // Each update and each delete is retried on its own, so one bad document does not fail the
        // rest; only documents that fail again are recorded.
        retryIndex(solrDocuments, errorCollector::put);

        retryDelete(documentsToDelete, errorCollector::put);
      }
    }
    finally {
      try {
        // Runs in finally, so accepted updates are committed even if building the request threw.
        // waitFlush is false, waitSearcher is true, and the configuration picks a soft or hard
        // commit; a failed commit is only logged and is not added to the errors.
        this._writeSolrClient.commit(false, true, this._indexConfig.isUseSoftCommit());
      }
      catch (SolrServerException | SolrException | ParseException | IOException e) {
        LOG.error("Failed to commit solr updates", e);
      }
    }

    final ImmutableSetMultimap<DocumentId, Exception> errors = errorCollector.build();
    if (!errors.isEmpty()) {
      throw new DriveSearchIndexUpdateException(errors);
    }
  }

  /**
   * Deletes one id per call; a failure is recorded against its document and the loop goes on to
   * the next id.
   */
  private void retryDelete(Set<DocumentId> documentsToDelete, BiConsumer<DocumentId, Exception> errorCollector) {
    for (DocumentId delete : documentsToDelete) {
      try {
        this._writeSolrClient.deleteById(delete.toSearchId());
      }
      catch (SolrServerException | SolrException | ParseException | IOException singleTry) {
        errorCollector.accept(delete, singleTry);
      }
    }
  }

  /**
   * Sends each prepared document in its own add call and records a failure against its id without
   * stopping the others.
   */
  private void retryIndex(ImmutableMap<DocumentId, SolrInputDocument> solrDocuments, BiConsumer<DocumentId, Exception> errorCollector) {
    solrDocuments.forEach((documentId, solrDocument) -> {
      try {
        this._writeSolrClient.add(solrDocument);
      }
      catch (SolrServerException | SolrException | ParseException | IOException singleTry) {
        errorCollector.accept(documentId, singleTry);
      }
    });
  }

  /**
   * Turns a null or empty iterable into null, so setValues with no values removes the field
   * through the atomic set, just as setValue with null does; otherwise the values are copied into
   * a list.
   */
  @CheckForNull
  private static List<String> nullableList(@Nullable final Iterable<String> values) {
    if ((values == null) || Iterables.isEmpty(values)) {
      return null;
    }
    else {
      return Lists.newArrayList(values);
    }
  }

  /**
   * Builds a Solr atomic update for one document version. The plain id field names the target
   * document, and each field group writes its fields through the wrapper as set operations, so
   * stored fields outside these groups stay as they are.
   */
  @Nonnull
  private static SolrInputDocument update(
      final DocumentVersionBO documentVersion,
      final IndexerData indexData,
      final ImmutableSet<SearchIndexFieldGroup> fieldGroups)
  {
    final SolrInputDocument solrDocument = new SolrInputDocument();
    solrDocument.setField("id", documentVersion.getDocumentId().toSearchId());
    final SolrDocumentWrapper solrDocumentWrapper = new SolrDocumentWrapper() {
      // atomic update: only the given field is replaced, a null value removes it
      private void atomicUpdateField(@Nonnull String fieldName, @Nullable Object value) {
        solrDocument.setField(fieldName, Collections.singletonMap("set", value));
      }

      @Override
      public void setValue(String fieldName, String value) {
        atomicUpdateField(fieldName, value);
      }

      @Override
      public void setValues(String fieldName, Iterable<String> values) {
        atomicUpdateField(fieldName, nullableList(values));
      }
    };

    fieldGroups.forEach(field -> field.setValues(solrDocumentWrapper, documentVersion, indexData));

    return solrDocument;
  }

  @Nonnull
  private static ImmutableSetMultimap<DocumentId, SearchIndexType> entriesToIndexTypeMap(List<SearchIndexQueueEntryBO> entries) {
    return entries
        .stream()
        .collect(ImmutableSetMultimap.toImmutableSetMultimap(
            SearchIndexQueueEntryBO::getDocumentId,
            SearchIndexQueueEntryBO::getIndexType));
  }

  /**
   * Pings Solr and updates the shared flag; returns false after any failed ping, including runtime
   * exceptions from the client.
   */
  private boolean isSolrAvailable() {
    try {
      this._writeSolrClient.ping();
      this._solrAvailable.set(true);
    }
    catch (SolrServerException | IOException | RuntimeException e) {
      // getAndSet logs only on the switch from available to unavailable: two failed runs in a row
      // log once, and a successful ping in between resets the flag.
      if (this._solrAvailable.getAndSet(false)) {
        LOG.error("Reindexing not possible. Solr server is not ready ({})", e.getMessage());
      }
    }

    return _solrAvailable.get();
  }
}
