/*
 * Checks that preview access tokens round-trip and are refused when changed, signed with another
 * secret, malformed or expired. The service is built directly from a signing secret and a validity
 * duration, without a Spring context.
 */
package de.braretix.drive.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class PreviewAccessTokenServiceTest {

    /**
     * Because it is built by a constructor, a variant with another secret or duration is just
     * another new call.
     */
    private final PreviewAccessTokenService _service = new PreviewAccessTokenService("secret", Duration.ofHours(1));

    @Test
    void tokenNamesTheFileVersionAndOnlyItsOwnSignatureIsAccepted() {
        final DocumentVersionId versionId = DocumentVersionId.random();
        final String token = _service.encodeFileVersionId(versionId);

        assertEquals(versionId, _service.extractFileVersionId(token));

        // Replaces the last two characters, choosing BB when they already are AA, so the tampered
        // token always differs from the original.
        final String tampered = token.substring(0, token.length() - 2) + (token.endsWith("AA") ? "BB" : "AA");
        assertThrows(PermissionDeniedException.class, () -> _service.extractFileVersionId(tampered));
        assertThrows(PermissionDeniedException.class,
                () -> new PreviewAccessTokenService("other", Duration.ofHours(1)).extractFileVersionId(token));
        assertThrows(PermissionDeniedException.class, () -> _service.extractFileVersionId("not-a-token"));
        // A negative validity makes the token expired at the moment it is created, five minutes in
        // the past.
        final String expired = new PreviewAccessTokenService("secret", Duration.ofMinutes(-5)).encodeFileVersionId(versionId);
        assertThrows(PermissionDeniedException.class, () -> _service.extractFileVersionId(expired));
    }
}
