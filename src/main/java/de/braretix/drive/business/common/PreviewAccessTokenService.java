/*
 * Signs a file version id into a compact HS256 JWS whose claims hold the id under "vId" and an
 * expiry the configured lifetime ahead, and reads such a token back. Both directions share one
 * HmacKey built from the configured secret. A token therefore verifies only where the same secret
 * is set. Decoding checks the signature and requires an expiry.
 */
package de.braretix.drive.business.common;

import static org.jose4j.jws.AlgorithmIdentifiers.HMAC_SHA256;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Issues and checks the signed tokens (HS256 JWT naming a file version) that the unauthenticated preview endpoints
 * accept in place of a sign-in.
 */
@Service
public class PreviewAccessTokenService {

    /**
     * Claim name shared by encoding and decoding; changing it makes tokens already issued
     * unreadable.
     */
    private static final String VERSION_ID = "vId";

    private final HmacKey _key;
    private final Duration _lifetime;

    public PreviewAccessTokenService(@Value("${just.drive.previews.accessToken.secret}") final String secret,
            @Value("${just.drive.previews.accessToken.lifetime:PT1H}") final Duration lifetime) {
        _key = new HmacKey(secret.getBytes(StandardCharsets.UTF_8));
        _lifetime = lifetime;
    }

    public String encodeFileVersionId(final DocumentVersionId fileVersionId) {
        final JwtClaims claims = new JwtClaims();
        // The lifetime is turned into fractional minutes, e.g. PT1H gives 3600 / 60 = 60.0 and
        // PT90S gives 1.5.
        claims.setExpirationTimeMinutesInTheFuture(_lifetime.toSeconds() / 60f);
        claims.setClaim(VERSION_ID, fileVersionId.toUUIDString());

        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(_key);
        jws.setAlgorithmHeaderValue(HMAC_SHA256);
        // Turns off jose4j's minimum HMAC key length check when signing; the consumer below
        // relaxes the same check, so secrets of any length behave alike on both sides.
        jws.setDoKeyValidation(false);
        try {
            return jws.getCompactSerialization();
        } catch (final JoseException e) {
            // Signing failures become unchecked, so callers need no JOSE handling.
            throw new IllegalStateException("Could not sign preview access token", e);
        }
    }

    public DocumentVersionId extractFileVersionId(final String token) {
        try {
            // setRequireExpirationTime rejects tokens without an exp claim; expired tokens and bad
            // signatures also fail here.
            final JwtClaims claims = new JwtConsumerBuilder().setRequireExpirationTime()
                    .setVerificationKey(_key).setRelaxVerificationKeyValidation().build().processToClaims(token);
            return new DocumentVersionId(claims.getStringClaimValue(VERSION_ID));
        } catch (final InvalidJwtException | MalformedClaimException e) {
            // Every decoding failure maps to the same permission error, and the cause is not
            // passed on.
            throw new PermissionDeniedException("Invalid preview access token");
        }
    }
}
