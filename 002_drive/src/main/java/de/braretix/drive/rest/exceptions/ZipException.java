/*
 * Wraps an IOException from zip writing in an unchecked exception.
 */
package de.braretix.drive.rest.exceptions;

import java.io.IOException;

public class ZipException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ZipException(final IOException e) {
        super(e);
    }

}
