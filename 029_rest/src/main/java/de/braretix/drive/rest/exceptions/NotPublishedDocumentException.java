package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An exception that can be thrown if a user tries
 * to obtain a publish link for a document that is not published
 *
 */
@ParametersAreNonnullByDefault
public class NotPublishedDocumentException extends ApiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message the error message
	 */
	public NotPublishedDocumentException(final String message) {
		super(message);
	}

	@Override
	public DriveExceptionHandler.ErrorCode getErrorCode() {
		// Reported as NOT_PUBLISHED and logged at the inherited DEBUG level.
		return DriveExceptionHandler.ErrorCode.NOT_PUBLISHED;
	}
}
