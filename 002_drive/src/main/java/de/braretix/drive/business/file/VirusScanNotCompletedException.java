/*
 * Unchecked exception built from a message alone; it adds no fields and takes no cause.
 */
package de.braretix.drive.business.file;

public class VirusScanNotCompletedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public VirusScanNotCompletedException(final String message) {
    super(message);
  }

}
