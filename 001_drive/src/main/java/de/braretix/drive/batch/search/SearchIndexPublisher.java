package de.braretix.drive.batch.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Publisher for index updates
 */
@ParametersAreNonnullByDefault
public interface SearchIndexPublisher {

  /**
   * Publish an index update for the subscribers of the document
   *
   * @param documentId The document affected
   */
  void publishIndexSubscribers(DocumentId documentId);


  /**
   * Publish an index update for the parents of the given document
   *
   * @param documentId the document affected
   */
  void publishIndexParents(DocumentId documentId);


  /**
   * Publish an index update for the content of the given file
   *
   * @param documentId the file affected
   */
  void publishIndexContent(DocumentId documentId, StorageId storageId, long fileSize);
}
