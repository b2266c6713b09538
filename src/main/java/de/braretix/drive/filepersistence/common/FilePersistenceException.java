package de.braretix.drive.filepersistence.common;

/** Thrown when the Storage Server rejects or fails a file operation. */
public class FilePersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message detailed message
     */
    public FilePersistenceException(final String message) {
        super(message);
    }
}
