package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when the current user is not authenticated
 *
 */
@ParametersAreNonnullByDefault
public class UnauthorizedException extends ApiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message A message to put in the response for error
	 */
	public UnauthorizedException(final String message) {
		super(message);
	}

	@Override
	public DriveExceptionHandler.ErrorCode getErrorCode() {
		// Reported as UNAUTHORIZED; no log level override, so DEBUG applies.
		return DriveExceptionHandler.ErrorCode.UNAUTHORIZED;
	}
}
