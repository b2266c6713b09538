package de.braretix.drive.filepersistence.common;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Provides a special {@link RestTemplate}.
 */
@Configuration
@ParametersAreNonnullByDefault
public class RestTemplateConfiguration {

  /**
   * Creates a bean with name <quote>driveFilePersistenceRestTemplate</quote>.
   * 
   * @param builder
   *          Builder for the bean.
   * @return The new bean.
   */
  @Bean("driveFilePersistenceRestTemplate")
  @Nonnull
  RestTemplate driveFilePersistenceRestTemplate(final RestTemplateBuilder builder) {
    // The builder is given a plain SimpleClientHttpRequestFactory, which uses the JDK's
    // HttpURLConnection. Without this, the builder would pick a factory based on which HTTP client
    // libraries are on the classpath.
    return builder.requestFactory(SimpleClientHttpRequestFactory::new).build();
  }
}
