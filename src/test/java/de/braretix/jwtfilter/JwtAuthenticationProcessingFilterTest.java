/*
 * Tests the JWT filter on nested tokens: a claim set is signed with the issuer's RSA key and then
 * encrypted to Drive's RSA key. The filter is built once from both key pairs through the verifier
 * factory and a mock environment. The authenticate helper runs it on a mock request and returns
 * whatever it put into the security context. Tests cover the accepted header token, refused
 * tokens, and the matchers that allow cookie-only tokens or skip paths entirely.
 */
package de.braretix.jwtfilter;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.jwtfilter.verifier.JwtVerifiers;

import jakarta.servlet.http.Cookie;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

class JwtAuthenticationProcessingFilterTest {
    private static final String TENANT = "TENANT,6f1c1a9e-1d2b-4c3d-8e4f-5a6b7c8d9e0f";

    /**
     * The issuer pair signs tokens and Drive's pair decrypts them. Both must be set before
     * _filter, whose initializer reads them, so the field order matters.
     */
    private final KeyPair _issuerKeys = rsaKeys();
    private final KeyPair _driveKeys = rsaKeys();
    private final JwtAuthenticationProcessingFilter _filter = filter();

    /**
     * The security context is thread-bound, so it is cleared to keep an authentication from
     * leaking into the next test.
     */
    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void acceptsNestedTokenFromHeaderWithItsClaims() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/shares");
        request.addHeader("just-token", token(_issuerKeys));

        final JwtAuthenticationToken authentication = (JwtAuthenticationToken) authenticate(request);

        assertThat(authentication.isAuthenticated()).isTrue();
        assertThat(authentication.getPrincipal()).isEqualTo("PROFILE,123");
        assertThat(authentication.getCustomJwtClaims()).containsEntry("tenantId", TENANT).doesNotContainKey("sub");
    }

    @Test
    void refusesMissingMalformedAndWronglySignedTokens() throws Exception {
        assertThat(authenticate(new MockHttpServletRequest("GET", "/api/shares"))).isNull();
        for (final String token : new String[] {"not-a-token", token(rsaKeys())}) {
            final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/shares");
            request.addHeader("just-token", token);
            assertThat(authenticate(request)).as(token).isNull();
        }
    }

    @Test
    void cookieOnlyOnGetRequestsTheMatcherAllowsAndNothingOnIgnoredPaths() throws Exception {
        _filter.applyIgnoreFilterMatcher(PathPatternRequestMatcher.withDefaults().matcher("/s/**"))
                .applyAllowCookieOnlyVerificationMatcher(PathPatternRequestMatcher.withDefaults().matcher("/api/previews/**"));
        final String token = token(_issuerKeys);

        assertThat(authenticate(withCookie("GET", "/api/previews/1", "just-id", token))).isNotNull();
        assertThat(authenticate(withCookie("GET", "/api/previews/1", "jwt", token))).isNotNull();
        assertThat(authenticate(withCookie("POST", "/api/previews/1", "just-id", token))).isNull();
        assertThat(authenticate(withCookie("GET", "/api/shares", "just-id", token))).isNull();

        final MockHttpServletRequest ignored = new MockHttpServletRequest("GET", "/s/abc");
        ignored.addHeader("just-token", token);
        assertThat(authenticate(ignored)).isNull();
    }

    private Authentication authenticate(final MockHttpServletRequest request) throws Exception {
        // Cleared again because one test can call this several times in a row.
        SecurityContextHolder.clearContext();
        final MockFilterChain chain = new MockFilterChain();
        _filter.doFilter(request, new MockHttpServletResponse(), chain);
        // The filter must always pass the request on, even when it refuses the token; a refusal
        // shows only as an empty context.
        assertThat(chain.getRequest()).isSameAs(request);
        return SecurityContextHolder.getContext().getAuthentication();
    }

    private static MockHttpServletRequest withCookie(final String method, final String path, final String cookie,
            final String token) {
        final MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setCookies(new Cookie(cookie, token));
        return request;
    }

    /** Signed with the issuer's private key, encrypted to Drive's public key, as the sign-in issues it. */
    private String token(final KeyPair signingKeys) throws Exception {
        final JwtClaims claims = new JwtClaims();
        claims.setSubject("123");
        claims.setClaim("tenantId", TENANT);
        // Five minutes keeps the token valid through the test run.
        claims.setExpirationTimeMinutesInTheFuture(5);
        // The inner token is a JWS signed with RS256 by the given key.
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(signingKeys.getPrivate());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        // The outer JWE wraps the content key with RSA-OAEP-256 under Drive's public key and
        // encrypts the JWS with AES-128-CBC-HMAC-SHA-256.
        final JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        // The "JWT" content type marks the payload as a nested token.
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setKey(_driveKeys.getPublic());
        jwe.setPayload(jws.getCompactSerialization());
        return jwe.getCompactSerialization();
    }

    private JwtAuthenticationProcessingFilter filter() {
        // getEncoded yields X.509 bytes for the public key and PKCS#8 bytes for the private key;
        // both are Base64-encoded into the two properties.
        final MockEnvironment environment = new MockEnvironment()
                .withProperty("jwt.publicKey", Base64.getEncoder().encodeToString(_issuerKeys.getPublic().getEncoded()))
                .withProperty("jwt.privateKey", Base64.getEncoder().encodeToString(_driveKeys.getPrivate().getEncoded()));
        try {
            return new JwtAuthenticationProcessingFilter(JwtVerifiers.createDefault(environment));
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair rsaKeys() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
