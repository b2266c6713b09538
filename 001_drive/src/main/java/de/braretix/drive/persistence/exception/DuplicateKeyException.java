/*
 * Unchecked exception that only wraps a given cause, adding no message or fields.
 */
package de.braretix.drive.persistence.exception;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DuplicateKeyException extends RuntimeException {

    public DuplicateKeyException(final Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;

}
