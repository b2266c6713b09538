/*
 * Unchecked error reported with the UNAUTHORIZED error code; it keeps the default DEBUG log level
 * inherited from ApiException.
 */
package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

public class UnauthorizedException extends ApiException {

    /**
     * Serial ID, as defined by {@link java.io.Serializable}.
     */
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(final String message) {
        super(message);
    }

    @Override
    public DriveExceptionHandler.ErrorCode getErrorCode() {
        return DriveExceptionHandler.ErrorCode.UNAUTHORIZED;
    }
}
