package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableList;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.springframework.security.authentication.AbstractAuthenticationToken;

@ParametersAreNonnullByDefault
public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String _principal;

    public JwtAuthenticationToken(final JwtClaims claims) throws MalformedClaimException {
        super(ImmutableList.of());
        setAuthenticated(true);
        _principal = "PROFILE," + claims.getSubject();
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return _principal;
    }

}
