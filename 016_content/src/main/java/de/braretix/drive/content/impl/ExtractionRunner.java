package de.braretix.drive.content.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.content.ContentExtractionException;
import de.braretix.drive.content.ContentExtractionService;
import de.braretix.drive.content.KafkaConfigurationProvider;
import de.braretix.drive.content.SearchIndexUpdateService;
import de.braretix.drive.content.kafka.AbstractKafkaConsumer;
import de.braretix.search.shared.SearchConfigProvider;
import de.braretix.search.shared.SearchServiceInternalConnector;
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.SearchableId;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(scopeName = "prototype")
@Service
@ParametersAreNonnullByDefault
public class ExtractionRunner extends AbstractKafkaConsumer<String, String> {

  @VisibleForTesting
  static final String TOPIC = "just.search.index.content";
  private static final Logger LOG = LoggerFactory.getLogger(ExtractionRunner.class);
  private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
  private final ContentExtractionService _extractionService;
  private final SearchIndexUpdateService _solrUpdateService;
  private final SearchConfigProvider _searchConfigProvider;
  private final SearchServiceInternalConnector _searchSearchServiceInternalConnector;

  @Autowired
  public ExtractionRunner(
      final KafkaConfigurationProvider kafkaConfigurationProvider,
      final ContentExtractionService contentExtractionService,
      final SearchIndexUpdateService searchIndexUpdateService,
      final SearchConfigProvider searchConfigProvider,
      final SearchServiceInternalConnector searchServiceInternalConnector){
    this(
        kafkaConfigurationProvider.stringConsumer("just.drive.ContentExtractor", 1),
        contentExtractionService,
        searchIndexUpdateService,
        searchConfigProvider,
        searchServiceInternalConnector);
  }

  @VisibleForTesting
  ExtractionRunner(
      @Nullable final Consumer<String, String> consumer,
      final ContentExtractionService contentExtractionService,
      final SearchIndexUpdateService searchIndexUpdateService,
      final SearchConfigProvider searchConfigProvider,
      final SearchServiceInternalConnector searchServiceInternalConnector) {

    super(consumer, TOPIC, THREAD_COUNTER.getAndIncrement());

    _extractionService = contentExtractionService;
    _solrUpdateService = searchIndexUpdateService;
    _searchConfigProvider = searchConfigProvider;
    _searchSearchServiceInternalConnector = searchServiceInternalConnector;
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
    if (records.count() > 1) {
      LOG.error(
          "this consumer can handle only a single object, but {} records should be processed",
          records.count());
    }
    for (final ConsumerRecord<String, String> record : records) {
      processRecord(record);
    }
  }

  @VisibleForTesting
  void processRecord(final ConsumerRecord<String, String> record) {
    final String value = record.value();
    final String key = record.key();

    if (Strings.isNullOrEmpty(key)) {
      LOG.info("skipping record for value {} as document id is missing", value);
      return;
    }
    if (Strings.isNullOrEmpty(value)) {
      LOG.info("skipping record for key {} as storageId is missing", key);
      return;
    }
    LOG.info("processing {} - {}", key, value);

    final String content = getContent(key, value);

    sendContentToSolr(key, value, Strings.nullToEmpty(content));
    sendContentToSearchService(key, content);

    /*
     * We commit once the content is sent, so the record is read again if Solr
     * is not available.
     */
    commit();
  }

  private void sendContentToSolr(final String key, final String value, final String content) {
    try {
      _solrUpdateService.update(key, content);
    } catch (SolrServerException | IOException | RuntimeException e) {
      checkSolr(key, value, e);
      // we should only get here if solr is available but something unusual
      // happened. Just retry once
      try {
        _solrUpdateService.update(key, content);
      } catch (SolrServerException | IOException | RuntimeException e1) {
        checkSolr(key, value, e1);
        LOG.error(
      String.format("solr is available but sending failed while processing record: %s, %s", key, value),
            e1);
      }
    }
  }

  private void sendContentToSearchService(final String documentId, @Nullable final String content) {
    if (!_searchConfigProvider.getNextSearchEnabled()) {
      return;
    }

    _searchSearchServiceInternalConnector.indexSolrDocuments(
        List.of(new JustSocialContentAtomicUpdateSolrDocument(
            SearchableId.Companion.fromCanonicalId(documentId), content)));
  }

  private void checkSolr(final String key, final String value, final Exception e) {
    if (!_solrUpdateService.isSolrAvailable()) {
      throw new StopProcessingException(
          String.format("solr is not available while processing record: %s, %s", key, value), e);
    }
  }

  @CheckForNull
  private String getContent(final String key, final String value) {
    final StorageId storageId = new StorageId(value);

    try {
      return _extractionService.parse(storageId);
    } catch (ContentExtractionException | RuntimeException e) {
      checkStorage(key, value, e);
      // we should only get here if storage is available but something unusual
      // happened. Just retry once
      try {
        return _extractionService.parse(storageId);
      } catch (ContentExtractionException | RuntimeException e1) {
        checkStorage(key, value, e1);
        LOG.error(String.format("storage is available but extraction failed while processing record: %s, %s", key,
            value), e1);
        return null;
      }
    }
  }

  private void checkStorage(final String key, final String value, final Throwable e) {
    if (!_extractionService.isStorageAvailable()) {
      throw new StopProcessingException(
          String.format("storage is not available while processing record: %s, %s", key, value), e);
    }
  }
}
