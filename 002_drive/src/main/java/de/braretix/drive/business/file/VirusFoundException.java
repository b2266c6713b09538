/*
 * Unchecked exception that carries only a message, with no cause or extra fields.
 */
package de.braretix.drive.business.file;

public class VirusFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public VirusFoundException(final String message) {
    super(message);
  }

}
