package de.braretix.drive.business.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Exception marking that a person tried to perform some action, for which s/he
 * lacks permission.
 */
@ParametersAreNonnullByDefault
public class PermissionDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * ShareAccessDeniedException takes this as its cause to add share details.
	 */
	public PermissionDeniedException(final String message) {
		super(message);
	}
}
