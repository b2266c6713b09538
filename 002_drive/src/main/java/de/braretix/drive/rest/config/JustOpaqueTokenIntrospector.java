/*
 * Resolves opaque bearer tokens by calling a remote introspection endpoint through Spring's
 * introspector, then rebuilds the principal so its name is the profileId attribute and its
 * authorities are SCOPE_-prefixed scopes. Results sit in a Caffeine loading cache keyed by the raw
 * token string, so repeated requests with the same token skip the remote call. introspect only
 * reads the cache, which runs uncachedIntrospect on a miss or refresh.
 */
package de.braretix.drive.rest.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.introspection.OAuth2IntrospectionException;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class JustOpaqueTokenIntrospector implements OpaqueTokenIntrospector {
	private static final Duration FIVE_SECONDS = Duration.ofSeconds(5);
	private static final String PROFILE_ID_KEY = "profileId";
	private final OpaqueTokenIntrospector _delegate;
	private final LoadingCache<String, OAuth2AuthenticatedPrincipal> _tokenCache;

	@SuppressFBWarnings(value = "CT_CONSTRUCTOR_THROW", justification = "we want to throw OAuth2IntrospectionException here")
	public JustOpaqueTokenIntrospector(
			@Value("${just.drive.oauth2.resource.client_id}") final String clientId,
			@Value("${just.drive.oauth2.resource.client_secret}") final String clientSecret,
			@Value("${just.drive.oauth2.resource.check_token_endpoint}") final String checkTokenEndpoint,
			@Value("${just.drive.oauth2.resource.accessTokenCache.maxSize:1000}") final int maxAccessTokenCacheSize)
			throws OAuth2IntrospectionException {
		_delegate = new SpringOpaqueTokenIntrospector(checkTokenEndpoint, clientId, clientSecret);
		// After five seconds an entry is reloaded in the background on its next access while the
		// old principal is still served; one minute after its last write it expires and the next
		// lookup waits for a fresh call. The cache holds at most maxSize entries, 1000 by default.
		_tokenCache = Caffeine.newBuilder()
				.expireAfterWrite(Duration.ofMinutes(1))
				.refreshAfterWrite(FIVE_SECONDS)
				.maximumSize(maxAccessTokenCacheSize)
				.recordStats()
				.build(this::uncachedIntrospect);
	}

	@Override
	public OAuth2AuthenticatedPrincipal introspect(final String token) {
		// An exception from the loader, such as the missing-profileId failure, propagates to the
		// caller and nothing is cached for that token, so the next request tries again.
		return _tokenCache.get(token);
	}

	@Nonnull
	private OAuth2AuthenticatedPrincipal uncachedIntrospect(final String token)
			throws OAuth2IntrospectionException {
		final var principal = _delegate.introspect(token);
		// The remote response must carry a profileId; without it the token is rejected instead of
		// producing a principal with no name.
		final String profileId = principal.getAttribute(PROFILE_ID_KEY);
		if (profileId == null) {
			throw new OAuth2IntrospectionException("missing profileId in token response");
		}
		// All original attributes are kept, but the principal's name becomes the profileId, so
		// later code sees the profile id as the authenticated name.
		return new DefaultOAuth2AuthenticatedPrincipal(profileId, principal.getAttributes(),
				extractAuthorities(principal));
	}

	@Nonnull
	private Collection<GrantedAuthority> extractAuthorities(
			final OAuth2AuthenticatedPrincipal principal) {
		// Scopes are read as a list of strings, for example [read, write] becomes SCOPE_read and
		// SCOPE_write; a missing scope attribute yields no authorities rather than an error.
		final List<String> scopes = principal.getAttribute("scope");
		if (scopes == null) {
			return List.of();
		}

		return scopes
				.stream()
				.map(scope -> "SCOPE_" + scope)
				.map(SimpleGrantedAuthority::new)
				.collect(Collectors.toUnmodifiableList());
	}

}
