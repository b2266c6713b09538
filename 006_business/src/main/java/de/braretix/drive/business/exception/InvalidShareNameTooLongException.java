package de.braretix.drive.business.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Exception that is thrown when a to-be-created share would result in a too
 * long name.
 */
@ParametersAreNonnullByDefault
public class InvalidShareNameTooLongException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it; the message carries the details.
	 */
	public InvalidShareNameTooLongException(final String message) {
		super(message);
	}
}
