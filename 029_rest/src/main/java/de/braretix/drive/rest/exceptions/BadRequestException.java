package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Exception to be thrown if an HTTP request is not allowed to occur
 * because the HTTP request was incorrect 
 * (e.g. missing parameters, unsupported request data.) 
 * <br><br>
 * An appropriate HTTP response code of 400 Bad Request must be thrown in such a case
 *
 */
@ParametersAreNonnullByDefault
public class BadRequestException extends ApiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message the reason why this request cannot be processed
	 */
	public BadRequestException(final String message) {
		super(message);
	}

	/**
	 * Helper method that checks whether an object is null, and if so, it might be safe to assume 
	 * that this is an error in the request data. 
	 * <br /><br />
	 * For use in a way similar to {@link com.google.common.base.Preconditions}
	 * <br><br>
	 * If the object is not null, the object is simply returned
	 *
	 * @param obj the object to check
	 * @return the object if and only if object itself was not null
	 *
	 * @see com.google.common.base.Preconditions
	 */
	@Nonnull
	public static <T> T checkNotNull(@Nullable final T obj) {
		// The message is fixed and does not say which parameter was null.
		if (obj == null) {
			throw new BadRequestException("parameter should not be null");
		}

		// Returning the argument allows inline use, e.g. id = checkNotNull(request.getId()),
		// instead of a separate check.
		return obj;
	}

	@Override
	public DriveExceptionHandler.ErrorCode getErrorCode() {
		// Maps to BAD_REQUEST; the log level stays the inherited DEBUG.
		return DriveExceptionHandler.ErrorCode.BAD_REQUEST;
	}
}
