/*
 * Sets up a stateless Spring Security filter chain for the REST API. The shared JWT filter is
 * first given two matchers: paths it should ignore, and paths where cookie-only verification is
 * allowed. It is then registered after the pre-authenticated filter. Internal, sync, public-link,
 * unauthenticated and Swagger paths are open, every other request needs authentication, and
 * unauthenticated access is answered with a bare 401.
 */
package de.braretix.drive.rest.config;

import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

@Configuration
@EnableWebSecurity
public class RestSecurityConfig {
  /**
   * Internal paths are open in the authorization rules but, unlike the three paths below, are not
   * in JWT_IGNORE_PATHS.
   */
  private static final String INTERNAL_API = "/internal/**";
  private static final String FILESYNC_API = "/sync/**";
  private static final String PUBLIC_LINK_API = "/s/**";
  private static final String UNAUTHENTICATED_API = "/api/unauthenticated/**";
  private static final ImmutableList<String> JWT_IGNORE_PATHS =
      ImmutableList.of(FILESYNC_API, PUBLIC_LINK_API, UNAUTHENTICATED_API);

  /**
   * The single '*' matches within one path segment, so /api/documents/42/download matches while
   * /api/documents/a/b/download does not.
   */
  private static final ImmutableList<String> ALLOW_COOKIE_ONLY_AUTH_PATHS =
      ImmutableList.of(
          "/api/previews/**",
          "/api/documents/folder/*/zip",
          "/api/documents/fileversion/*/download",
          "/api/documents/*/download");
  private static final String[] SWAGGER_RESOURCES = {
    "/swagger/**",
    "/configuration/**",
    "/swagger-resources/**",
    "/swagger-ui/**",
    "/webjars/**",
    "/v3/api-docs/**"
  };

  private static final PathPatternRequestMatcher.Builder PATH_REQUEST_MATCHER =
      PathPatternRequestMatcher.withDefaults();
  /**
   * Both OR matchers are built once when the class loads and match a request if any of their path
   * patterns does.
   */
  private static final OrRequestMatcher JWT_IGNORE_PATH_MATCHER =
      new OrRequestMatcher(
          RestSecurityConfig.JWT_IGNORE_PATHS.stream()
              .map(PATH_REQUEST_MATCHER::matcher)
              .collect(Collectors.toUnmodifiableList()));

  private static final OrRequestMatcher ALLOW_COOKIE_ONLY_AUTH =
      new OrRequestMatcher(
          RestSecurityConfig.ALLOW_COOKIE_ONLY_AUTH_PATHS.stream()
              .map(PATH_REQUEST_MATCHER::matcher)
              .collect(Collectors.toUnmodifiableList()));
  private final JwtAuthenticationProcessingFilter _jwtAuthenticationProcessingFilter;

  @Autowired
  public RestSecurityConfig(
      final JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter) {
    _jwtAuthenticationProcessingFilter = jwtAuthenticationProcessingFilter;
  }

  @Bean
  public SecurityFilterChain securityFilterChain(final HttpSecurity http) throws Exception {
    // The injected filter instance is configured in place, before the chain below adds it, so it
    // carries both matchers when it runs.
    _jwtAuthenticationProcessingFilter
        .applyIgnoreFilterMatcher(JWT_IGNORE_PATH_MATCHER)
        .applyAllowCookieOnlyVerificationMatcher(ALLOW_COOKIE_ONLY_AUTH);

    // With STATELESS no HTTP session holds the security context, so each request must authenticate
    // itself. Authorization rules are checked in order, which is why the permitAll entries must
    // stay ahead of anyRequest().authenticated(). CSRF protection is switched off for the whole
    // chain.
    http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .exceptionHandling(
            exceptions -> exceptions.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
        .anonymous(Customizer.withDefaults())
        .servletApi(Customizer.withDefaults())
        .headers(headers -> headers.cacheControl(Customizer.withDefaults()))
        .authorizeHttpRequests(
            auth ->
                auth.requestMatchers(
                        INTERNAL_API, FILESYNC_API, PUBLIC_LINK_API, UNAUTHENTICATED_API)
                    .permitAll()
                    .requestMatchers(SWAGGER_RESOURCES)
                    .permitAll()
                    .anyRequest()
                    .authenticated())
        .addFilterAfter(
            _jwtAuthenticationProcessingFilter, AbstractPreAuthenticatedProcessingFilter.class)
        .csrf(AbstractHttpConfigurer::disable);

    return http.build();
  }
}
