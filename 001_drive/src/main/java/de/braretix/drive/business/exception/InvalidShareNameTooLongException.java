/*
 * Unchecked exception for a share name that is too long; the caller supplies the whole message
 * text.
 */
package de.braretix.drive.business.exception;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class InvalidShareNameTooLongException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidShareNameTooLongException(final String message) {
    super(message);
  }
}
