/*
 * Talks to the document preview service in two ways. Preview deletions are queued as keyed Kafka
 * records with a null value. Availability checks, bulk source deletion and resource downloads go
 * over HTTP to the configured base URL. Two RestClient instances share that base URL and a 10
 * second connect timeout; only the one used for source deletion also has a 120 minute read
 * timeout. Resource downloads bypass RestClient: they open a URLConnection, attach the socket
 * factory of the "just" SSL bundle for HTTPS, and return a stream wrapper carrying the response
 * length and content type, with failures raised as the unchecked JudoApiException.
 */
package de.braretix.drive.business.judo;

import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.filepersistence.common.SslAwareRequestFactoryProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
public class JudoClient {

    public static final String JUST_DOCUMENT_PREVIEW_DELETION_TOPIC = "just.documents.preview.deletion";

    private static final String URL_DOCUMENT_API_DOCUMENTS = "/api/v1/documents";

    private static final Logger LOG = LogManager.getLogger(JudoClient.class);

    private static final Duration JUDO_LONG_READ_TIMEOUT = Duration.ofMinutes(120);
    private static final Duration JUDO_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private final Producer<String, String> _producer;
    private final String _judoUrl;
    private final RestClient _defaultRestClient;
    private final RestClient _longReadTimeoutClient;
    private final SslBundle _justSsl;

    @Autowired
    public JudoClient(final Producer<String, String> producer, final RestClient.Builder restClientBuilder,
            @Value("${just.drive.judo.url}") final String judoUrl,
            final SslAwareRequestFactoryProvider requestFactoryProvider, final SslBundles ssl) {
        // The bundle is looked up at construction, so a missing "just" bundle fails bean creation
        // rather than the first download.
        _justSsl = ssl.getBundle("just");
        _producer = producer;
        _judoUrl = judoUrl;
        // Both builds set baseUrl and requestFactory again on the shared builder, so each client
        // gets its own request factory and the second differs only by the added read timeout.
        _defaultRestClient = restClientBuilder.baseUrl(judoUrl).requestFactory(requestFactoryProvider
                .create(settings -> settings.withConnectTimeout(JUDO_CONNECT_TIMEOUT))).build();
        _longReadTimeoutClient = restClientBuilder.baseUrl(judoUrl).requestFactory(requestFactoryProvider.create(
                settings -> settings.withConnectTimeout(JUDO_CONNECT_TIMEOUT).withReadTimeout(JUDO_LONG_READ_TIMEOUT)))
                .build();
    }

    public void deletePreview(final PreviewId previewId) {
        LOG.info("Queueing preview deletion for {}", previewId);
        // The record key is the preview id and the value is null, a tombstone. The future returned
        // by send is not awaited, so broker errors are not reported to the caller.
        _producer.send(new ProducerRecord<String, String>(JUST_DOCUMENT_PREVIEW_DELETION_TOPIC, previewId.toString(),
                null));
    }

    public void deletePreviews(final Set<PreviewId> documentIds) {
        // An empty set sends nothing; each id becomes its own record.
        documentIds.forEach(this::deletePreview);
    }

    public boolean isAvailable() {
        // Under RestClient's default status handling an error status throws from retrieve rather
        // than yielding false, and an unreachable host throws as well.
        return _defaultRestClient.get().uri("/internal/monitoring/info").retrieve().toBodilessEntity().getStatusCode()
                .is2xxSuccessful();
    }

    public void deletePreviewSources() {
        // Uses the long read-timeout client, so this call may block up to 120 minutes waiting for
        // the response.
        _longReadTimeoutClient.delete().uri(URL_DOCUMENT_API_DOCUMENTS + "/deletePreviewSources").retrieve()
                .toBodilessEntity();
    }

    public JudoDocumentInputStream getDocumentResource(final PreviewId previewId, final String relativeResourcePath)
            throws JudoApiException {
        // Example: id abc and path img/a.png fetch <judoUrl>/content/abc/HTML/img/a.png. The path
        // is concatenated unencoded, so characters not legal in a URI raise URISyntaxException.
        return fetchContent("/" + previewId.getId() + "/HTML/" + relativeResourcePath);
    }

    private JudoDocumentInputStream fetchContent(final String target) throws JudoApiException {
        try {
            final URI uri = new URI(_judoUrl + "/content" + target);
            final URLConnection connection = uri.toURL().openConnection();
            // A new SSL context is built from the bundle for every request; plain HTTP connections
            // skip this and use no bundle.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(_justSsl.createSslContext().getSocketFactory());
            }

            // The connection is actually opened inside from; an HTTP error status is reported by
            // URLConnection as an IOException and lands in the catch below.
            return JudoDocumentInputStream.from(connection);
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so it has to be caught before IOException
            // or the compiler rejects the later clause.
            throw new JudoApiException("Target URL is invalid : " + target, e);
        } catch (IOException e) {
            throw new JudoApiException("Error fetching document from : " + target, e);
        } catch (URISyntaxException e) {
            throw new JudoApiException("Wrong URI syntax for:" + target, e);
        }
    }

    public static class JudoApiException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public JudoApiException(final String message, final Exception cause) {
            super(message, cause);
        }
    }

    /**
     * Wraps the connection's stream together with the reported length and content type; read and
     * close delegate to it, and since only single-byte read is overridden, bulk reads go through
     * InputStream's byte-by-byte default.
     */
    public static class JudoDocumentInputStream extends InputStream {

        /**
         * Taken from getContentLength, which is -1 when the length is unknown or does not fit an
         * int.
         */
        private final long _size;
        private final InputStream _stream;
        private final @Nullable String _contentType;

        public JudoDocumentInputStream(final InputStream stream, final long size, final @Nullable String contentType) {
            _stream = stream;
            _size = size;
            _contentType = contentType;
        }

        public static JudoDocumentInputStream from(final URLConnection connection) throws IOException {
            return new JudoDocumentInputStream(connection.getInputStream(), connection.getContentLength(),
                    connection.getContentType());
        }

        public long getSize() {
            return _size;
        }

        @Override
        public int read() throws IOException {
            return _stream.read();
        }

        @Override
        public void close() throws IOException {
            _stream.close();
        }

        public @Nullable String getContentType() {
            return _contentType;
        }
    }
}
