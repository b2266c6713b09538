package de.braretix.drive.business.exception;

/**
 * The share name is too long to be used without truncation.
 */
public class InvalidShareNameTooLongException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param msg exception string.
     */
    public InvalidShareNameTooLongException(final String msg) {
        // The message is the only detail carried. No limit or actual length is stored.
        super(msg);
    }
}
