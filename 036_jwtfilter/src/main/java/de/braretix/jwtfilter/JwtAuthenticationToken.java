/*
 * Represents a request authenticated from verified JWT claims. It is marked authenticated on
 * construction and carries no authorities and no credentials. It keeps a principal derived from
 * the subject, plus the claims that are not registered names, for callers to read.
 */
package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.ReservedClaimNames;
import org.springframework.security.authentication.AbstractAuthenticationToken;

@ParametersAreNonnullByDefault
public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String _principal;
    private final Map<String, Object> _customJwtClaims;

    public JwtAuthenticationToken(final JwtClaims claims) throws MalformedClaimException {
        super(ImmutableList.of());
        setAuthenticated(true);
        // Example: subject "42" gives principal "PROFILE,42"; a missing subject gives
        // "PROFILE,null" through string concatenation.
        _principal = "PROFILE," + claims.getSubject();
        _customJwtClaims = claims.getClaimsMap(ReservedClaimNames.INITIAL_REGISTERED_CLAIM_NAMES);
    }

    @Override
    public Object getCredentials() {
        // Returns null because the raw token is never kept.
        return null;
    }

    @Override
    public String getPrincipal() {
        return _principal;
    }

    /**
     * @return the claims of the token other than the registered ones (sub, exp, ...), e.g. "tenantId"
     */
    @Nonnull
    public Map<String, Object> getCustomJwtClaims() {
        return _customJwtClaims;
    }

}
