/*
 * Unchecked exception for business logic that cannot go on without some resource, plus a static
 * guard that throws it whenever the given value is null.
 */
package de.braretix.drive.business.exception;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A resource is unavailable and business logic without it is impossible.
 */
@ParametersAreNonnullByDefault
public class ResourceUnavailableException extends RuntimeException {

	public static final long serialVersionUID = 1L;

	public ResourceUnavailableException(final String message) {
		super(message);
	}

	public static void checkNotNull(@Nullable final Object o, final String message) {
		if (o == null) {
			throw new ResourceUnavailableException(message);
		}
	}

}
