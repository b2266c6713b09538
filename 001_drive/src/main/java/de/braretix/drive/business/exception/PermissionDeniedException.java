/*
 * Unchecked exception for a denied permission, carrying only a caller-supplied message and no
 * cause.
 */
package de.braretix.drive.business.exception;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PermissionDeniedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PermissionDeniedException(final String message) {
    super(message);
  }
}
