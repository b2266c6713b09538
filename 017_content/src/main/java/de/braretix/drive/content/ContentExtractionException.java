package de.braretix.drive.content;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.file.model.StorageId;

/** Exception thrown if content cannot be extracted. */
public class ContentExtractionException extends Exception {
  private static final long serialVersionUID = 1L;

  /** creates Exception for mocking only. */
  @VisibleForTesting
  public ContentExtractionException() {
    super();
  }

  /**
   * Constructor.
   *
   * @param storageId storage id
   * @param cause the cause
   */
  public ContentExtractionException(final StorageId storageId, final Throwable cause) {
    // The message embeds the storage id's string form, and the cause keeps the underlying parser
    // or I/O failure.
    super("Error extracting " + storageId, cause);
  }
}
