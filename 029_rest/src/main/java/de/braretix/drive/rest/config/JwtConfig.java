/*
 * Creates the JWT verifier from the Spring environment and a processing filter bean that wraps it.
 * Spring injects the verifier bean into the filter factory method, so the verifier is always
 * created first.
 */
package de.braretix.drive.rest.config;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ParametersAreNonnullByDefault
public class JwtConfig {
  @Nonnull
  @Bean
  public JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter(final JwtVerifier jwtVerifier) {
    return new JwtAuthenticationProcessingFilter(jwtVerifier);
  }

  @Nonnull
  @Bean
  public JwtVerifier jwtVerifier(final Environment environment) throws NoSuchAlgorithmException {
    // If the required algorithm is unavailable, NoSuchAlgorithmException propagates and
    // application context startup fails.
    return JwtVerifiers.createDefault(environment);
  }
}
