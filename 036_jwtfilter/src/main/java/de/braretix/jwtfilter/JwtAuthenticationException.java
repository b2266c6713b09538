package de.braretix.jwtfilter;

import javax.annotation.ParametersAreNonnullByDefault;
import jakarta.servlet.ServletException;

/**
 * An exception signalling that a request can not be authenticated.
 *
 */
@ParametersAreNonnullByDefault
class JwtAuthenticationException extends ServletException {

    private static final long serialVersionUID = 1L;

    /**
     * The filter catches this, logs it and lets the request continue without an authentication.
     */
    JwtAuthenticationException(final String message) {
        super(message);
    }
}
