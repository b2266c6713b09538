/*
 * Unchecked exception signalling that no preview can be produced, with a caller-supplied message
 * and no cause attached.
 */
package de.braretix.drive.business.exception;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NoPreviewPossibleBusinessException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public NoPreviewPossibleBusinessException(String message) {
    super(message);
  }
}
