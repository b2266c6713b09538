package de.braretix.drive.rest.exceptions;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * {@link RuntimeException} that is thrown when the ZIP file cannot be created successfully.
 * 
 */
@ParametersAreNonnullByDefault
public class ZipException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param cause The actual exception that prevented the creation of the ZIP
	 */
	public ZipException(final IOException cause) {
		// Extends RuntimeException directly, so it has no error code or log level.
		super(cause);
	}
}
