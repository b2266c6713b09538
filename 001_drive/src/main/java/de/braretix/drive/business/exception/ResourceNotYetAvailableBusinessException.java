/*
 * Unchecked exception for a resource that is not ready yet, carrying a retry delay next to the
 * message.
 */
package de.braretix.drive.business.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Error when a resource is not yet availabe
 *
 */
@ParametersAreNonnullByDefault
public class ResourceNotYetAvailableBusinessException extends RuntimeException {
  /**
   * Ready-made values for the retryAfter argument; only the names say the unit is seconds.
   */
  public static final int RETRY_AFTER_TEN_SECONDS = 10;
  public static final int RETRY_AFTER_FIVE_SECONDS = 5;

  private static final long serialVersionUID = 1L;

  /**
   * Set once by the constructor and read back through getRetryAfter.
   */
  private int _retryAfter;

  public ResourceNotYetAvailableBusinessException(String message, int retryAfter) {
    super(message);
    _retryAfter = retryAfter;
  }

  public int getRetryAfter() {
    return _retryAfter;
  }
}
