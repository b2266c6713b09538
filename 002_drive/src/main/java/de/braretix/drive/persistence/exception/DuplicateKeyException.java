/*
 * Unchecked exception that only wraps a cause, used to report a duplicate key.
 */
package de.braretix.drive.persistence.exception;

public class DuplicateKeyException extends RuntimeException {

	private static final long serialVersionUID = 1l;

	public DuplicateKeyException(final Throwable e) {
		super(e);
	}

}
