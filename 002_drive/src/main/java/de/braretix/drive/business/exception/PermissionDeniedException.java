package de.braretix.drive.business.exception;

/**
 * The inherited permission does not allow the requested operation.
 */
public class PermissionDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. ShareAccessDeniedException wraps this type to add share details.
     */
    public PermissionDeniedException(final String msg) {
        super(msg);
    }

}
