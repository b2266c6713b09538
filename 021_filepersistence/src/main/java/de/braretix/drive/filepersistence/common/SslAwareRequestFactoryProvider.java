package de.braretix.drive.filepersistence.common;

import java.util.function.UnaryOperator;

import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
import org.springframework.boot.http.client.HttpClientSettings;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.stereotype.Component;

/**
 * Provides SSL-aware {@link ClientHttpRequestFactory} instances for outbound HTTP requests with the
 * given {@link UnaryOperator} for further configuration.
 */
@Component
public class SslAwareRequestFactoryProvider {

    private final SslBundle _sslBundle;

    /**
     * Creates the provider using the "just" SSL bundle.
     *
     * @param ssl the {@link SslBundles} containing the SSL bundles
     */
    public SslAwareRequestFactoryProvider(final SslBundles ssl) {
        // Looked up once at construction. If no bundle named "just" is configured, getBundle
        // throws and this bean cannot be created.
        this._sslBundle = ssl.getBundle("just");
    }

    /**
     * Create a new {@link ClientHttpRequestFactory}.
     *
     * @param configurer a function to further configure the http client settings
     * @return the configured {@link ClientHttpRequestFactory}
     */
    public ClientHttpRequestFactory create(final UnaryOperator<HttpClientSettings> configurer) {
        // The SSL bundle is applied before the configurer runs, so every factory gets it unless
        // the configurer replaces it. Timeouts and other settings come from the configurer.
        final HttpClientSettings settings = configurer.apply(HttpClientSettings.defaults().withSslBundle(this._sslBundle));
        // detect() picks whichever supported HTTP client library is on the classpath, so the
        // concrete client depends on dependencies, not on this code.
        return ClientHttpRequestFactoryBuilder.detect().build(settings);
    }
}
