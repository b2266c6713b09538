/*
 * Static factory that exposes the package-private RSA verifier only through the JwtVerifier
 * interface; createDefault throws NoSuchAlgorithmException when the runtime lacks an RSA
 * KeyFactory.
 */
package de.braretix.jwtfilter.verifier;

import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.core.env.Environment;

/**
 * Utility methods for creating JWT verifiers.
 *
 */
@ParametersAreNonnullByDefault
public final class JwtVerifiers {
    private JwtVerifiers() {

    }

    @Nonnull
    public static JwtVerifier createDefault(final Environment environment) throws NoSuchAlgorithmException {
        return new AsymmetricallyEncryptedJwtVerifier(environment);
    }
}
