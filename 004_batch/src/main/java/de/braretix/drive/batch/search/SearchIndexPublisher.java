package de.braretix.drive.batch.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Publishes a document for search index updates.
 */
@ParametersAreNonnullByDefault
public interface SearchIndexPublisher {

  /**
   * Publishes a document for a search index update of its subscribers.
   *
   * @param id document id of document to publish in search index
   */
  void publishIndexSubscribers(final DocumentId id);

  /**
   * Publishes a document for a search index update of its parents.
   *
   * @param id document id of document to publish in search index
   */
  void publishIndexParents(final DocumentId id);

  /**
   * Publishes the content of a document for a full-text search index update.
   *
   * @param id document id to index the content for
   * @param storageId storage id of the content to full-text index
   */
  void publishIndexContent(final DocumentId id, final StorageId storageId);

}
