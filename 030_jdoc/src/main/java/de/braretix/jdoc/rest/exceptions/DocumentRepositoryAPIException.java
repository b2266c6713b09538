package de.braretix.jdoc.rest.exceptions;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * General, uncategorized exception when doing operations against the
 * DocumentRepository-API.
 */
@ParametersAreNonnullByDefault
public class DocumentRepositoryAPIException extends Exception {
  /**
   * A checked exception, so callers of the repository API must catch or declare it. The serial
   * version stays fixed unless the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new exception with <code>null</code> as its detail message.
   * The cause is not initialized, and may subsequently be initialized by a call
   * to {@link #initCause}.
   */
  public DocumentRepositoryAPIException() {
    // Message and cause both stay null until initCause is called.
    super();
  }

  /**
   * Constructs a new exception with the specified detail message. The cause is
   * not initialized.
   * 
   * @param message
   *          The detail message. The detail message is saved for later retrieval
   *          by the {@link #getMessage()} method.
   */
  public DocumentRepositoryAPIException(final String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified detail message and cause.
   * <p>
   * Note that the detail message associated with <code>cause</code> is
   * <i>not</i> automatically incorporated into this exception's detail message.
   * 
   * @param message
   *          The detail message. The detail message is saved for later retrieval
   *          by the {@link #getMessage()} method.
   * @param cause
   *          The cause. A <tt>null</tt> value is permitted, and indicates that
   *          the cause is nonexistent or unknown.
   */
  public DocumentRepositoryAPIException(final String message,
      final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new exception with the specified cause and a detail message of
   * <tt>(cause==null ? null : cause.toString())</tt> (which typically contains
   * the class and detail message of <tt>cause</tt>). This constructor is useful
   * for exceptions that are little more than wrappers for other throwables (for
   * example, {@link java.security.PrivilegedActionException}).
   * 
   * @param cause
   *          The cause. A <tt>null</tt> value is permitted, and indicates that
   *          the cause is nonexistent or unknown.
   */
  public DocumentRepositoryAPIException(final Throwable cause) {
    // The message is taken from the cause, so it includes the cause's class name.
    super(cause);
  }
}
