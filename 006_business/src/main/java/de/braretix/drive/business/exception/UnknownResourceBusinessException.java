/*
 * Unchecked exception for references to resources the business logic does not know, with a generic
 * null guard that throws it.
 */
package de.braretix.drive.business.exception;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An unknown resource was referenced in business logic!
 */
@ParametersAreNonnullByDefault
public class UnknownResourceBusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownResourceBusinessException(final String message) {
		super(message);
	}

	@Nonnull
	public static <T> T checkNotNull(final T value, final String errorMessage) {
		if (value == null) {
			throw new UnknownResourceBusinessException(errorMessage);
		}
		// Returning the checked value lets callers guard and assign in one expression.
		return value;
	}
}
