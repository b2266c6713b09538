package de.braretix.permission.client.rest;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Signalizes, that a permission service request could not be executed
 * successfully.
 *
 * @see PermissionRequestConnector
 */
@ParametersAreNonnullByDefault
public class PermissionRequestFailedExeception extends RuntimeException {

    /**
     * Needed because exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message
     *        the error message
     * @param cause
     *        the causing exception
     */
    public PermissionRequestFailedExeception(final String message,
            @Nullable final Throwable cause) {
        // The cause may be null when there is no underlying exception.
        super(message, cause);
    }
}
