/*
 * Builds the PersonAuthorizationContext for a controller parameter from the JWT authentication
 * held in Spring Security's thread-bound context. The principal yields the person id and the
 * tenantId claim yields the tenant id, and AuthorizationContextProvider combines the two. A
 * missing authentication, a wrong token type or an unparsable profile id each ends as an
 * UnauthorizedException with a generic message.
 */
package de.braretix.drive.rest.config;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.exceptions.UnauthorizedException;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AuthorizationContextResolver extends AbstractAuthorizationContextResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationContextResolver.class);

    private final AuthorizationContextProvider _authorizationContextProvider;

    public AuthorizationContextResolver(final AuthorizationContextProvider authorizationContextProvider) {
        _authorizationContextProvider = authorizationContextProvider;
    }

    @SuppressFBWarnings(value = "DCN_NULLPOINTER_EXCEPTION", justification = "we want to throw only UnauthorizedException")
    @Override
    public PersonAuthorizationContext resolveArgument(
            final MethodParameter parameter, final @Nullable ModelAndViewContainer mavContainer,
            final NativeWebRequest webRequest, final @Nullable WebDataBinderFactory binderFactory) throws UnauthorizedException {

        try {
            final JwtAuthenticationToken authentication =
                    (JwtAuthenticationToken) (Object) SecurityContextHolder.getContext().getAuthentication();

            final PersonId userId = parsePersonId(Objects.requireNonNull(authentication).getPrincipal());
            // The claim's string form is split at commas, and the second part must be the tenant's
            // UUID text. Any further parts are ignored.
            final TenantId tenantId = new TenantId(UUID.fromString(
                    Objects.requireNonNull(
                            authentication.getCustomJwtClaims().get("tenantId")
                    ).toString().split(",")[1]));
            return _authorizationContextProvider.forPersonWithTenant(userId, tenantId);

        } catch (UnauthorizedException exc) {
            throw new UnauthorizedException("An error occurred authorizing your request.");
        } catch (NullPointerException | ClassCastException exc) {
            throw new UnauthorizedException(
                    "An error occurred during the evaluation of your credentials. " +
                            "One or more arguments may be null."
            );
        }

    }

    /**
     * Expects a value like "PROFILE,42", which yields PersonId 42. "PROFILE" alone, "USER,42" and
     * "PROFILE,abc" are rejected, while "PROFILE,42,x" still yields 42. Because split drops
     * trailing empty strings, "PROFILE," has only one part and is rejected.
     */
    private PersonId parsePersonId(final String profileId) {
        final String[] profileIdParts = profileId.split(",");

        if ((profileIdParts.length < 2) || !profileIdParts[0].equals("PROFILE")) {
            throw unauthorized(profileId);
        }
        try {
            return new PersonId(Long.parseLong(profileIdParts[1]));
        } catch (NumberFormatException exc) {
            throw unauthorized(profileId);
        }
    }

    /**
     * Logs the raw value at warn level and returns the exception rather than throwing it. Callers
     * write "throw unauthorized(...)" so the compiler sees the branch end.
     */
    private UnauthorizedException unauthorized(final @Nullable String remoteUser) {
        LOGGER.warn(
                "We received an unparsable profile ID from Just: '" + remoteUser + "'");
        return new UnauthorizedException(
                "An error occurred authorizing your request.");
    }

}
