/*
 * Builds the whole Spring Security chain for the REST API by hand, since the constructor turns off
 * the framework defaults. Requests are stateless and no session is created. A JWT filter runs
 * before the username/password filter. Listed path patterns are open to everyone, and all other
 * requests must be authenticated.
 */
package de.braretix.drive.rest.config;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
@ParametersAreNonnullByDefault
public class RestSecurityConfig extends WebSecurityConfigurerAdapter {

  /**
   * The same verifier instance that JwtConfig exposes as a bean. Here it is used to build a filter
   * instance for this chain.
   */
  private final JwtVerifier _jwtVerifier;

  @Autowired
  public RestSecurityConfig(final JwtVerifier jwtVerifier) {

    super(true); // disables the default HttpSecurity configuration
    _jwtVerifier = jwtVerifier;
  }

  /**
   * Authorization rules are matched in declaration order, so the permitAll patterns must stay
   * before anyRequest().authenticated(). Otherwise the catch-all would apply to every request.
   * Only cache-control headers are written, because header defaults are disabled. Anonymous
   * authentication lets the open paths run without a token. CSRF protection is off, which matches
   * token-based, session-less requests.
   */
  @Override
  public void configure(final HttpSecurity http) throws Exception {

    // @formatter:off
    http
      .sessionManagement()
        .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
      .and()
        .exceptionHandling()
      .and()
        .anonymous()
      .and()
        .servletApi()
      .and()
        .headers().defaultsDisabled().cacheControl()
      .and()
      .and()
        .authorizeRequests()
          .antMatchers("/login*",
                       "/internal/**",
                       "/sync/**", // synchronizer client
                       "/s/**", // for public links
                       "/api/public/**")
            .permitAll()
      .and()
        .authorizeRequests()
          .anyRequest()
            .authenticated()
      .and()
        .addFilterBefore(new JwtAuthenticationProcessingFilter(_jwtVerifier),
            UsernamePasswordAuthenticationFilter.class)
        .csrf()
          .disable();
    // @formatter:on
  }
}
