/*
 * Unchecked error for invalid request input, reported with the BAD_REQUEST code.
 */
package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import org.jspecify.annotations.Nullable;

public class BadRequestException extends ApiException {

    public BadRequestException(final String message) {
        super(message);
    }

    /**
     * Returns the argument unchanged so it can be used inline, e.g. a non-null id passes through,
     * while null throws with a fixed message.
     */
    public static<T> T checkNotNull(final @Nullable T toCheck) {
        if (toCheck == null) {
            throw new BadRequestException("parameter should not be null");
        }
        return toCheck;
    }

    @Override
    public DriveExceptionHandler.ErrorCode getErrorCode() {
        return DriveExceptionHandler.ErrorCode.BAD_REQUEST;
    }

    private static final long serialVersionUID = 1L;

}
