/*
 * Defines the one HTTP security filter chain for the REST endpoints. Requests are authenticated
 * either by bearer tokens, which the injected opaque token introspector checks, or by the JWT
 * processing filter, which is placed after the pre-authentication filter. No HTTP session is used,
 * so each authenticated request must carry its own credentials. Four path families and the API
 * documentation resources are open to everyone, and any other request must be authenticated. The
 * four path constants feed both the JWT filter's ignore matcher and the permit-all rule, so a new
 * public path has to be added in both places.
 */
package de.braretix.drive.rest.config;

import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

@Configuration
@EnableWebSecurity
@ParametersAreNonnullByDefault
public class RestSecurityConfig {
    private static final String INTERNAL_API = "/internal/**";
    private static final String FILESYNC_API = "/sync/**";
    private static final String PUBLIC_LINK_API = "/s/**";
    private static final String UNAUTHENTICATED_API = "/api/unauthenticated/**";

    /**
     * These Ant-style patterns cover the generated API description and its UI. They are permitted
     * without authentication, but unlike the four constants above they are not part of the JWT
     * ignore matcher.
     */
    private static final String[] SWAGGER_RESOURCES = new String[]{"/swagger/**", "/configuration/**", "/swagger-resources/**", "/swagger-ui/**", "/webjars/**",
                                                                   "/v3/api-docs/**",};

    private static final OrRequestMatcher JWT_IGNORE_PATH_MATCHER = new OrRequestMatcher(ImmutableList.of(new AntPathRequestMatcher(INTERNAL_API),
            new AntPathRequestMatcher(FILESYNC_API),
            new AntPathRequestMatcher(PUBLIC_LINK_API),
            new AntPathRequestMatcher(UNAUTHENTICATED_API)));

    /**
     * A single asterisk matches exactly one path segment. So /api/documents/folder/42/zip matches,
     * while /api/documents/folder/42/sub/zip does not.
     */
    private static final OrRequestMatcher ALLOW_COOKIE_ONLY_AUTH = new OrRequestMatcher(ImmutableList.of(new AntPathRequestMatcher("/api/previews/**"),
            new AntPathRequestMatcher("/api/documents/folder/*/zip"),
            new AntPathRequestMatcher("/api/documents/fileversion/*/download"),
            new AntPathRequestMatcher("/api/documents/*/download")));

    private final JwtAuthenticationProcessingFilter _jwtAuthenticationProcessingFilter;
    private final JustOpaqueTokenIntrospector _justOpaqueTokenIntrospector;

    @Autowired
    public RestSecurityConfig(final JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter,
                              final JustOpaqueTokenIntrospector justOpaqueTokenIntrospector) {
        this._jwtAuthenticationProcessingFilter = jwtAuthenticationProcessingFilter;
        this._justOpaqueTokenIntrospector = justOpaqueTokenIntrospector;
    }

    @Bean
    public SecurityFilterChain securityFilterChain(final HttpSecurity http) throws Exception {
        // set ignore path matcher on the jwt filter
        _jwtAuthenticationProcessingFilter.applyIgnoreFilterMatcher(JWT_IGNORE_PATH_MATCHER)
                                          .applyAllowCookieOnlyVerificationMatcher(ALLOW_COOKIE_ONLY_AUTH);

        // STATELESS means Spring Security neither creates nor reads an HTTP session to hold the
        // security context.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .exceptionHandling(Customizer.withDefaults())
            .anonymous(Customizer.withDefaults())
            .servletApi(Customizer.withDefaults())
            .headers(headers -> headers.cacheControl(Customizer.withDefaults()))
            .authorizeHttpRequests(auth -> auth.requestMatchers(INTERNAL_API, FILESYNC_API, PUBLIC_LINK_API, UNAUTHENTICATED_API)
                                               .permitAll()
                                               .requestMatchers(SWAGGER_RESOURCES)
                                               .permitAll()
                                               .anyRequest()
                                               .authenticated())
            .oauth2ResourceServer(oauth2 -> oauth2.opaqueToken(token -> token.introspector(_justOpaqueTokenIntrospector)))
            .addFilterAfter(_jwtAuthenticationProcessingFilter, AbstractPreAuthenticatedProcessingFilter.class)
            .csrf(csrf -> csrf.disable());

        return http.build();
    }
}
