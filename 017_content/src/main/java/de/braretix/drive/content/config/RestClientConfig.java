package de.braretix.drive.content.config;

import org.springframework.boot.restclient.RestClientCustomizer;
import org.springframework.boot.restclient.autoconfigure.RestClientSsl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Applies the {@code just} SSL bundle to every rest client builder by a
 * {@link org.springframework.boot.restclient.RestClientCustomizer}.
 */
@Configuration
public class RestClientConfig {
  /**
   * Applied to every RestClient.Builder the context creates, so each of those clients uses the
   * "just" SSL bundle, which must be configured.
   */
  @Bean
  RestClientCustomizer restClientCustomizer(final RestClientSsl ssl) {
    return builder -> builder.apply(ssl.fromBundle("just"));
  }
}
