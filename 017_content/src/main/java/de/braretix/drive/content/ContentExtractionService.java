package de.braretix.drive.content;

import de.braretix.drive.common.file.model.StorageId;

/** Extraction content for an given storage id. */
public interface ContentExtractionService {
  /**
   * parses the contents of the file.
   *
   * @param fileId the files id
   * @return the extracted Content
   * @throws ContentExtractionException if the content cannot be extracted
   */
  String parse(StorageId fileId) throws ContentExtractionException;

  /**
   * @return true, if the file storage is available
   */
  boolean isStorageAvailable();
}
