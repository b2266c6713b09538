/*
 * Builds HTTP request factories that share one SSL bundle fetched at construction. Callers adjust
 * default settings that already hold the bundle, and Spring Boot builds the factory for whichever
 * client library it detects.
 */
package de.braretix.drive.filepersistence.common;

import java.util.function.UnaryOperator;

import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
import org.springframework.boot.http.client.ClientHttpRequestFactorySettings;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.stereotype.Component;

@Component
public class SslAwareRequestFactoryProvider {

  private final SslBundle _sslBundle;

  public SslAwareRequestFactoryProvider(final SslBundles ssl) {
    // Looked up once, so a missing bundle fails when the bean is created rather than on each
    // request.
    _sslBundle = ssl.getBundle("just");
  }

  public ClientHttpRequestFactory create(
      final UnaryOperator<ClientHttpRequestFactorySettings> configurer) {
    final var settings =
        configurer.apply(ClientHttpRequestFactorySettings.defaults().withSslBundle(_sslBundle));
    return ClientHttpRequestFactoryBuilder.detect().build(settings);
  }
}
