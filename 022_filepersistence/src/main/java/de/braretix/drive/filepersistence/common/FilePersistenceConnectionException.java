/*
 * Unchecked exception raised when the underlying storage connection fails, built from a non-null
 * message and, optionally, the non-null cause; callers need not declare it.
 */
package de.braretix.drive.filepersistence.common;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FilePersistenceConnectionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FilePersistenceConnectionException(final String pMessage) {
    super(pMessage);
  }

  public FilePersistenceConnectionException(final String pMessage, final Throwable pCause) {
    super(pMessage, pCause);
  }

}
