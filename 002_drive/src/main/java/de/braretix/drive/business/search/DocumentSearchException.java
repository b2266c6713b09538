/*
 * Unchecked exception declared by DocumentSearchService.search, carrying a message and its cause.
 */
package de.braretix.drive.business.search;

public class DocumentSearchException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DocumentSearchException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
