/*
 * Registers a named RestTemplate bean, built through Spring Boot's builder but pinned to the plain
 * JDK URLConnection request factory.
 */
package de.braretix.drive.filepersistence.common;

import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfiguration {

  @Bean("driveFilePersistenceRestTemplate")
  RestTemplate driveFilePersistenceRestTemplate(final RestTemplateBuilder builder) {
    // The constructor reference acts as a supplier, so the builder uses this factory type instead
    // of detecting a client library.
    return builder.requestFactory(SimpleClientHttpRequestFactory::new).build();
  }
}
