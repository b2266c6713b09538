package de.braretix.drive.filepersistence.common;

/** Thrown when the file persistence layer cannot be reached or connected to. */
public class FilePersistenceConnectionException extends RuntimeException {

    /**
     * Unchecked, so storage callers need not declare it. The connector uses it for transport
     * failures and keeps FilePersistenceException for bad server answers.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@code FilePersistenceConnectionException} with the given message.
     *
     * @param message
     *            detailed message
     */
    public FilePersistenceConnectionException(final String message) {
        super(message);
    }

    /**
     * Creates a new {@code FilePersistenceConnectionException} with the given message and cause.
     *
     * @param message
     *            detailed message
     * @param cause
     *            inner cause
     */
    public FilePersistenceConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
