/*
 * Consumes Kafka records keyed by document id with a storage id as value, extracts the stored
 * file's text, and sends it to the search service as an atomic content update. Each polled record
 * goes through processRecord, which calls getContent and then sendContentToSearchService before
 * committing. Extraction is tried twice, and checkStorage aborts with StopProcessingException
 * whenever storage is down, so outages stop processing while per-file failures only drop the
 * content. Being prototype-scoped, each injected instance is a separate consumer numbered from a
 * shared counter.
 */
package de.braretix.drive.content.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.content.ContentExtractionException;
import de.braretix.drive.content.ContentExtractionService;
import de.braretix.drive.content.KafkaConfigurationProvider;
import de.braretix.drive.content.kafka.AbstractKafkaConsumer;
import de.braretix.search.shared.SearchServiceInternalConnector;
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.SearchableId;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** A runner for content extractions . */
@Scope(scopeName = BeanDefinition.SCOPE_PROTOTYPE)
@Service
public class ExtractionRunner extends AbstractKafkaConsumer<String, String> {

  @VisibleForTesting static final String TOPIC = "just.search.index.content";

  private static final Logger LOG = LoggerFactory.getLogger(ExtractionRunner.class);
  /**
   * Shared by all instances; getAndIncrement gives each constructed runner a distinct number,
   * starting at 0.
   */
  private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

  private final ContentExtractionService _extractionService;

  private final SearchServiceInternalConnector _searchSearchServiceInternalConnector;

  /**
   * Constructor.
   *
   * @param kafkaConfigurationProvider the {@link KafkaConfigurationProvider}
   * @param contentExtractionService ContentExtractionService to store the document
   * @param searchServiceInternalConnector the {@link SearchServiceInternalConnector} from just search
   */
  @Autowired
  public ExtractionRunner(
      final KafkaConfigurationProvider kafkaConfigurationProvider,
      final ContentExtractionService contentExtractionService,
      final SearchServiceInternalConnector searchServiceInternalConnector) {
    // Delegates with a consumer built by the provider; tests call the package-visible constructor
    // with their own consumer instead.
    this(
        kafkaConfigurationProvider
            .stringConsumer("just.drive.ContentExtractor", 1),
        contentExtractionService,
        searchServiceInternalConnector);
  }

  /**
   * Constructor for mocking the consumer.
   *
   * @param consumer consumer to use instead of creating one by the config
   * @param contentExtractionService the ContentExtractionService
   * @param searchSearchServiceInternalConnector the {@link SearchServiceInternalConnector}
   */
  @VisibleForTesting
  ExtractionRunner(
      @Nullable final Consumer<String, String> consumer,
      final ContentExtractionService contentExtractionService,
      final SearchServiceInternalConnector searchSearchServiceInternalConnector) {
    // The topic is the same for every instance, while the counter value is taken once per
    // construction.
    super(consumer, TOPIC, THREAD_COUNTER.getAndIncrement());
    _extractionService = contentExtractionService;
    _searchSearchServiceInternalConnector = searchSearchServiceInternalConnector;
  }

  @Override
  protected Logger getLog() {
    return LOG;
  }

  @Override
  protected int getPriority() {
    return 1;
  }

  @Override
  protected void process(final ConsumerRecords<String, String> records) {
    // More than one record is only logged as an error; the loop below still handles all of them in
    // order.
    if (records.count() > 1) {
      LOG.error(
          "this consumer can handle only a single object, but {} records should be processed",
          records.count());
    }
    for (ConsumerRecord<String, String> record : records) {
      processRecord(record);
    }
  }

  @VisibleForTesting
  void processRecord(final ConsumerRecord<String, String> record) {
    String value = record.value();
    String key = record.key();
    // Skipped records return before commit, so this method makes no commit for them.
    if (Strings.isNullOrEmpty(key)) {
      LOG.info("skipping record for value {} as document id is missing", value);
      return;
    }
    if (Strings.isNullOrEmpty(value)) {
      LOG.info("skipping record for key {} as storageId is missing", key);
      return;
    }
    LOG.info("processing {} - {}", key, value);
    @Nullable
    String content = getContent(key, value);
    // After a failed extraction the content is null, and the document is still sent carrying that
    // null content.
    sendContentToSearchService(key, content);
    // Reached only after the search service accepted the update; a StopProcessingException from
    // the storage check or from sending skips it.
    commit();
  }

  private void sendContentToSearchService(final String documentId, @Nullable final String content) {
    try {
      // A RuntimeException from parsing the key as a canonical id is caught below just like a
      // failed send.
      _searchSearchServiceInternalConnector.indexSolrDocuments(List.of(new JustSocialContentAtomicUpdateSolrDocument(
          SearchableId.Companion.fromCanonicalId(documentId),
          content)));
    } catch (RuntimeException e) {
      LOG.error(String.format("error when sending content for documentId %s", documentId), e);
      // Rethrowing leaves the record uncommitted, since commit in processRecord is never reached.
      throw new StopProcessingException(String.format("error when sending content for documentId %s", documentId), e);
    }
  }

  @Nullable
  private String getContent(final String key, final String value) {
    // Built once and reused for both parse attempts.
    final var storageId = new StorageId(value);
    try {
      return _extractionService.parse(storageId);
    } catch (ContentExtractionException | RuntimeException e) {
      // check storage and try again
      checkStorage(key, value, e);
      // Reached only when storage reported available, so the failure is treated as possibly
      // transient and parsing is repeated once.
      try {
        return _extractionService.parse(storageId);
      } catch (ContentExtractionException | RuntimeException e2) {
        // check storage again and log the failure
        checkStorage(key, value, e2);
        // A second failure with storage still available is treated as a problem with this file
        // rather than with storage.
        String msg = "storage is available but extraction failed while processing record: "
            + key
            + ", "
            + value;
        LOG.error(msg, e2);
        // send the document without content if text extraction failed
        return null;
      }
    }
  }

  /**
   * Returns normally when storage is available; otherwise turns the extraction failure into a stop
   * of processing, keeping the original exception as cause.
   */
  private void checkStorage(final String key, final String value, final Throwable e) {
    if (!_extractionService.isStorageAvailable()) {
      throw new StopProcessingException(
          "storage is not available while processing record: " + key + ", " + value, e);
    }
  }
}
