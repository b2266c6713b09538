/*
 * Checked exception for a failed extraction; the StorageId constructor builds the message "Error
 * extracting " plus the id and keeps the cause, while the no-argument one serves tests.
 */
package de.braretix.drive.content;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ContentExtractionException extends Exception {

  private static final long serialVersionUID = 1L;

  @VisibleForTesting
  public ContentExtractionException() {
    super();
  }

  public ContentExtractionException(final StorageId storageId,
      final Throwable cause) {
    super("Error extracting " + storageId, cause);
  }

}
