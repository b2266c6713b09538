/*
 * Resolves a PersonAuthorizationContext controller argument from the JWT authentication held in
 * the Spring security context. The person ID comes from the principal, which must read
 * "PROFILE,<number>". The tenant ID is the second comma-separated part of the tenantId custom
 * claim, parsed as a UUID. The provider then builds the context for that pair. Unauthorized errors
 * and null values both surface as UnauthorizedException with a generic message, and a malformed
 * profile ID is also logged as a warning.
 */
package de.braretix.drive.rest.config;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.exceptions.UnauthorizedException;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.MethodParameter;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

@ParametersAreNonnullByDefault
public class AuthorizationContextResolver extends AbstractAuthorizationContextResolver {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationContextResolver.class);

	@Autowired
	@Value("${just.drive.toro.internal.baseUrl}")
	private String _toroBaseUrl;

	private final AuthorizationContextProvider _authorizationContextProvider;

	public AuthorizationContextResolver(final AuthorizationContextProvider authorizationContextProvider) {
		_authorizationContextProvider = authorizationContextProvider;
	}

	@Override
	@SuppressFBWarnings(value = "DCN_NULLPOINTER_EXCEPTION", justification = "we want to throw only UnauthorizedException")
	public @Nonnull PersonAuthorizationContext resolveArgument(
			final MethodParameter parameter,
			final ModelAndViewContainer mavContainer,
			final NativeWebRequest webRequest,
			final WebDataBinderFactory binderFactory) throws UnauthorizedException {
		try {
			// fetch user and tenant service interface details from json jwt
			final JwtAuthenticationToken authentication = (JwtAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();

			final PersonId userId = parsePersonId(authentication.getPrincipal());
			// For example, a claim whose string form is "X,<uuid>" yields that UUID. A missing
			// claim throws NullPointerException, which is turned into UnauthorizedException below.
			final TenantId tenantId = new TenantId(UUID.fromString(authentication.getCustomJwtClaims().get("tenantId").toString().split(",")[1]));

			return _authorizationContextProvider.forPersonWithTenant(userId, tenantId);
		} catch (UnauthorizedException e) {
			throw new UnauthorizedException("An error occurred authorizing your request.");
		} catch(NullPointerException e) {
			throw new UnauthorizedException("An error occurred during the evaluation of your credentials. One or more arguments may be null.");
		}
	}

	private @Nonnull PersonId parsePersonId(final String profileId) {
		final String[] profileIdParts = profileId.split(",");
		// Both the "PROFILE" prefix and a numeric second part are required. "PROFILE,42" gives
		// PersonId 42, while "USER,42", "PROFILE" and "PROFILE,abc" are rejected. Any parts after
		// the second are ignored.
		if (profileIdParts.length >= 2 && profileIdParts[0].equals("PROFILE")) {
			try {
				return new PersonId(Long.parseLong(profileIdParts[1]));
			} catch (final NumberFormatException e) {
				throw unauthorized(profileId);
			}
		}
		throw unauthorized(profileId);
	}
	
		/**
		 * Logs the raw value and returns the exception instead of throwing it, so callers write
		 * throw unauthorized(...).
		 */
		private @Nonnull UnauthorizedException unauthorized(final @Nullable String remoteUser) {
		LOGGER.warn("We received an unparsable profile ID from Just: '" + remoteUser + "'");
		return new UnauthorizedException("An error occurred authorizing your request.");
	}
}
