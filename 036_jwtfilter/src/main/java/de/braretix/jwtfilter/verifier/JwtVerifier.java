/*
 * Contract for turning a JWT string into verified claims, failing with InvalidJwtException for a
 * bad token and JwtKeyLoadingException when keys cannot be loaded.
 */
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

@ParametersAreNonnullByDefault
public interface JwtVerifier {
    @Nonnull
    JwtClaims verify(final String jwt) throws InvalidJwtException, JwtKeyLoadingException;
}
