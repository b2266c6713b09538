/*
 * Unchecked exception holding just a message string, with no cause or extra state.
 */
package de.braretix.drive.business.file;

public class VirusScanFailedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public VirusScanFailedException(final String message) {
    super(message);
  }

}
