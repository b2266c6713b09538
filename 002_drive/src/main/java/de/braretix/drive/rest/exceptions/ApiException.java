/*
 * Unchecked base for REST errors that carry an error code for the exception handler and a log
 * level.
 */
package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

public abstract class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ApiException(final String message) {
        super(message);
    }

    public abstract DriveExceptionHandler.ErrorCode getErrorCode();

    /**
     * Defaults to DEBUG; subclasses may override it.
     */
    public DriveExceptionHandler.LogLevel getLogLevel() {
        return DriveExceptionHandler.LogLevel.DEBUG;
    }

}
