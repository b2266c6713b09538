package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An exception thrown if the user requests to update a file
 * with invalid version number
 *
 */
@ParametersAreNonnullByDefault
public class DocumentVersionConflictException extends ApiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message the error message
	 */
	public DocumentVersionConflictException(final String message) {
		super(message);
	}

	@Override
	public DriveExceptionHandler.ErrorCode getErrorCode() {
		// Reported as VERSION_CONFLICT and logged at the inherited DEBUG level.
		return DriveExceptionHandler.ErrorCode.VERSION_CONFLICT;
	}
}
