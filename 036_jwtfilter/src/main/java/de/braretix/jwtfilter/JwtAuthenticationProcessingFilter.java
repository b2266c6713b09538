/*
 * Authenticates each servlet request from an encrypted JWT and stores the result in the Spring
 * security context before passing the request on. Unless the ignore matcher matches, a token is
 * taken from the legacy cookie, the header or the current cookie, checked by the injected
 * JwtVerifier and wrapped in a JwtAuthenticationToken. Both matchers are plain mutable fields
 * replaced by the fluent apply methods, so they should be set before the filter serves requests.
 * When no token can be verified, the failure is logged and the request still continues down the
 * chain.
 */
package de.braretix.jwtfilter;

import com.google.common.base.Strings;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.GenericFilterBean;

/**
 * A filter for processing JWTs in the request in order to register a strong authentication in the security context.
 *
 */
@Service
@ParametersAreNonnullByDefault
public class JwtAuthenticationProcessingFilter extends GenericFilterBean {
    /**
     * The header and the current cookie are read in doNewAuthentication, while the legacy cookie
     * is checked first, in doFilter.
     */
    static final String JWT_HEADER = "just-token";
    static final String JWT_COOKIE = "just-id";
    static final String LEGACY_JWT_COOKIE = "jwt";
    private static final Logger LOGGER = LoggerFactory.getLogger(JwtAuthenticationProcessingFilter.class);
    private final JwtVerifier _jwtVerifier;
    /**
     * By default no request is ignored.
     */
    private RequestMatcher _ignoreFilterMatcher = request -> false;
    /**
     * By default every request passes this matcher, so any GET request may authenticate with a
     * cookie alone; mayUseCookie still requires GET.
     */
    private RequestMatcher _allowCookieOnlyVerificationMatcher = AnyRequestMatcher.INSTANCE;

    public JwtAuthenticationProcessingFilter(final JwtVerifier verifier) {
        _jwtVerifier = verifier;
    }

    /**
     * Requests matching the given matcher are passed on without looking at their tokens.
     */
    @Nonnull
    public JwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(final RequestMatcher matcher) {
        _ignoreFilterMatcher = matcher;
        return this;
    }

    /**
     * Only GET requests matching the given matcher may authenticate with a cookie token alone.
     */
    @Nonnull
    public JwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(final RequestMatcher matcher) {
        _allowCookieOnlyVerificationMatcher = matcher;
        return this;
    }

    /**
     * On a JwtAuthenticationException the security context is left as it was and the chain still
     * runs, so the request goes on without this filter's authentication.
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException,
            ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        if (_ignoreFilterMatcher.matches(request)) {
            chain.doFilter(req, res);
            return;
        }

        // A non-empty legacy cookie that mayUseCookie allows takes precedence: with both a legacy
        // cookie and a header present, only the legacy cookie is verified, and if it fails the
        // header is not tried.
        final String legacyCookie = getJwtCookie(request.getCookies(), LEGACY_JWT_COOKIE);
        // like the cookie token, the legacy cookie is only accepted for GET requests
        final boolean isLegacyAuthentication = !Strings.isNullOrEmpty(legacyCookie)
                && mayUseCookie(request);

        try {
            Authentication authentication = isLegacyAuthentication ? doLegacyAuthentication(legacyCookie) :
                    doNewAuthentication(request);
            SecurityContextHolder.getContext().setAuthentication(authentication);
        } catch (final JwtAuthenticationException jwtAuthException) {
            LOGGER.warn("Could not authenticate request to " + request.getRequestURI(), jwtAuthException);
        }

        chain.doFilter(req, res);
    }

    @Nonnull
    private Authentication doLegacyAuthentication(final String legacyToken) throws JwtAuthenticationException {
        LOGGER.debug("Authentication attempt with legacy token.");
        return handleToken(legacyToken);
    }

    @Nonnull
    private Authentication doNewAuthentication(final HttpServletRequest request) throws JwtAuthenticationException {
        // A header that is present but empty is not null, so it is still handed to the verifier.
        final String headerToken = request.getHeader(JWT_HEADER);
        final String cookieToken = getJwtCookie(request.getCookies(), JWT_COOKIE);
        // only GET requests may fall back to the cookie token
        return mayUseCookie(request) ? authenticateSingleToken(headerToken, cookieToken) :
                authenticateSingleToken(headerToken, null);
    }

    /**
     * Example: a POST carrying only the current cookie fails the GET check, so the cookie is
     * passed on as null, the header is null too, and authenticateSingleToken throws.
     */
    private boolean mayUseCookie(final HttpServletRequest request) {
        return "GET".equals(request.getMethod()) && _allowCookieOnlyVerificationMatcher.matches(request);
    }

    @Nonnull
    private Authentication authenticateSingleToken(@Nullable final String headerToken,
                                                   @Nullable final String cookieToken)
            throws JwtAuthenticationException {
        LOGGER.debug("Authentication attempt with single token.");
        if (headerToken == null && cookieToken == null) {
            throw new JwtAuthenticationException("Header and cookie tokens not set.");
        }
        // When both are set, the header token wins and the cookie is ignored.
        return headerToken != null ? handleToken(headerToken) : handleToken(cookieToken);
    }

    /**
     * Returns the value of the first cookie with exactly this name, so later duplicates are
     * ignored; the null array that getCookies returns for a request without cookies yields null.
     */
    @CheckForNull
    private String getJwtCookie(@Nullable final Cookie[] cookies, final String name) {
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Invalid or malformed tokens, including a MalformedClaimException from reading the subject in
     * the token constructor, are logged at info and key-loading problems at error. Each then ends
     * in the same generic exception, whose message points to the log for details.
     */
    @Nonnull
    private Authentication handleToken(final String token) throws JwtAuthenticationException {
        LOGGER.debug("Verifying JWT.");
        try {
            final JwtClaims claims = _jwtVerifier.verify(token);
            final Authentication authentication = new JwtAuthenticationToken(claims);
            // Claims are logged only after verification has succeeded, and only at debug level.
            LOGGER.debug("JWT claims: " + claims.toJson());
            return authentication;
        } catch (InvalidJwtException | MalformedClaimException e) {
            LOGGER.info(e.getMessage(), e);
        } catch (final JwtKeyLoadingException e) {
            LOGGER.error(e.getMessage(), e);
        }
        throw new JwtAuthenticationException(
                "Could not verify token. Set log level to info or debug for more information.");
    }
}
