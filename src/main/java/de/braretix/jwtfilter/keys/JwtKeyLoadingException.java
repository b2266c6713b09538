package de.braretix.jwtfilter.keys;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Signals that the keys for verifying and decrypting JWTs could not be loaded.
 */
@ParametersAreNonnullByDefault
public class JwtKeyLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public JwtKeyLoadingException(final String message) {
        super(message);
    }

    public JwtKeyLoadingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
