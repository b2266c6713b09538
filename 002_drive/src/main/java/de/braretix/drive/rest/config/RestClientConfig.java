package de.braretix.drive.rest.config;

import org.springframework.boot.restclient.RestClientCustomizer;
import org.springframework.boot.restclient.autoconfigure.RestClientSsl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.client.RestClient;

/**
 * Configures the rest client builders to use the "just" SSL bundle.
 */
@Configuration
public class RestClientConfig {

  /**
   * Returns a customizer for the rest client builder which applies the just ssl bundle.
   *
   * @param ssl SSL bundle support for rest clients
   * @return customizer applying the "just" SSL bundle
   */
  @Profile("!test")
  @Bean
  RestClientCustomizer restClientCustomizer(final RestClientSsl ssl) {
    // Every RestClient.Builder handed out by the context gets the "just" SSL bundle applied. With
    // the test profile active this customizer is absent, and builders keep their default SSL
    // setup.
    return builder -> builder.apply(ssl.fromBundle("just"));
  }

  /**
   * Returns the rest client that streams audio and video files from the storage server and JUDO to the caller.
   *
   * @param builder the rest client builder
   * @return rest client for media streaming
   */
  @Bean
  RestClient mediaStreamingRestClient(final RestClient.Builder builder) {
    return builder.build();
  }
}
