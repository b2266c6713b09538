/*
 * Turns a stored image URL into a resized preview by asking Thumbor for it, and streams the
 * original file when that fails. apply checks the media type and has ThumborURLBuilder encode the
 * options into a request URL. It then calls thumborPreview, which reads the shared health-check
 * flag before fetching the bytes through the RestClient. An empty result from thumborPreview sends
 * control to originalImage, which opens a direct connection to file storage and uses the bundle's
 * SSL socket factory for HTTPS. All fields are set once in the constructor and only read
 * afterwards.
 */
package de.braretix.drive.business.thumbor.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteSource;
import com.google.common.net.MediaType;

import de.braretix.drive.business.preview.CropStrategy;
import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.business.thumbor.ThumborHealthCheck;
import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.business.thumbor.util.ThumborURLBuilder;
import de.braretix.drive.common.file.model.FilePreviewByteSource;

import io.micrometer.observation.annotation.Observed;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/** Service to generate image previews of the original images. */
@Service
@Observed
public class ThumborServiceImpl implements ThumborService {

  private static final Logger LOG = LoggerFactory.getLogger(ThumborServiceImpl.class);

  private final String _thumborHostname;
  private final int _thumborPort;
  private final ThumborHealthCheck _thumborHealthCheck;
  /**
   * Built without a base URL because every request passes an absolute URI.
   */
  private final RestClient _restClient;
  private final SSLSocketFactory _sslSocketFactory;

  @Autowired
  public ThumborServiceImpl(
      @Value("${just-thumbor.host:localhost}") final String thumborHostname,
      @Value("${just-thumbor.port:8888}") final int thumborPort,
      final ThumborHealthCheck thumborHealthCheck,
      final RestClient.Builder restClientBuilder,
      final SslBundles ssl) {

    _thumborHostname = thumborHostname;
    _thumborPort = thumborPort;
    _thumborHealthCheck = thumborHealthCheck;
    _restClient = restClientBuilder.build();
    // Construction fails if no SSL bundle named "just" is configured.
    _sslSocketFactory = ssl.getBundle("just").createSslContext().getSocketFactory();
  }

  /**
   * Attempts to generate a preview with the fully initialized thumbor URL built. If the thumbor is
   * not available, if the response is a timeout, or if this host receives an IO exception the
   * method will return empty.
   *
   * @param thumborUrl URL fully built to resize and stream the image
   * @param options options that define the image scaling
   * @return the image preview response if successful
   */
  private Optional<FilePreviewByteSource> thumborPreview(
      final URL thumborUrl, final ImagePreviewOptions options) {
    // While the last scheduled check reports Thumbor down, no request is made, and apply falls
    // back to the original image.
    if (!_thumborHealthCheck.isAvailable()) {
      return Optional.empty();
    }
    try {
      return getFilePreviewByteSource(thumborUrl, options);
    } catch (final IOException e) {
      // Methods errors have been logged
    } catch (final HttpServerErrorException.GatewayTimeout e) {
      // This catch must precede the RestClientException catch: GatewayTimeout is a subclass, and
      // Java rejects a subclass catch that follows its superclass.
      LOG.info(
          "A gateway timeout exception was thrown. This usually happens when "
              + "Thumbor rejects large files (> 100MB). URL: {}",
          thumborUrl);
    } catch (final RestClientException e) {
      // Other error statuses from retrieve() and client-side request failures land here and also
      // yield empty.
      LOG.warn("Thumbor request failed. URL: {}", thumborUrl, e);
    }
    return Optional.empty();
  }

  /**
   * Returns the resized preview of an image residing on the given fileStorageUrl.
   *
   * @param originalMimeType of the referenced file
   * @param fileStorageUrl to the original file
   * @param options for resizing the preview
   * @return ByteSource of the preview
   * @throws IOException for errors with the inputstream
   */
  @Override
  public FilePreviewByteSource apply(
      final MediaType originalMimeType,
      final String fileStorageUrl,
      final ImagePreviewOptions options)
      throws IOException {
    // Unsupported types throw an unchecked exception instead of falling back to the original.
    // Parameters on the type are accepted, so "image/png; q=1" passes, while "application/pdf"
    // throws.
    if (!ThumborService.isMediaTypeSupported(originalMimeType)) {
      throw new UnsupportedOperationException(
          "The given mime-type " + originalMimeType + " is not supported.");
    }

    // A malformed storage or Thumbor URL makes the builder throw before any health check. For a
    // GIF without static conversion, the builder returns the storage URL itself, so the "preview"
    // is the original fetched through the RestClient.
    final URL thumborUrl =
        imagePreviewOptionsToUrl(originalMimeType, fileStorageUrl, options);

    // only load the original image when no preview could be generated
    final Optional<FilePreviewByteSource> preview = thumborPreview(thumborUrl, options);
    // An IOException from originalImage propagates to the caller; there is no further fallback.
    return preview.isPresent() ? preview.get() : originalImage(fileStorageUrl, originalMimeType);
  }

  @VisibleForTesting
  URL imagePreviewOptionsToUrl(
      final MediaType originalMimeType,
      final String fileStorageUrl,
      final ImagePreviewOptions options) {
    final ThumborURLBuilder thumborUrlBuilder =
        new ThumborURLBuilder(
                _thumborHostname,
                _thumborPort,
                fileStorageUrl,
                originalMimeType.toString())
            .withHeight(options.getHeight())
            .withWidth(options.getWidth())
            .withSmart(true)
            .withBlurFilter(options.getBlur())
            .convertGifToStaticImage(options.isStaticGif())
            .withFitIn(options.getCropStrategy() == CropStrategy.KEEP_ASPECT_RATIO);
    return thumborUrlBuilder.build();
  }

  @VisibleForTesting
  FilePreviewByteSource originalImage(final String fileStorageUrl, final MediaType originalMimeType)
      throws IOException {
    try {
      // URI.create throws IllegalArgumentException for bad syntax, which is not caught here.
      final URLConnection urlConnection = URI.create(fileStorageUrl).toURL().openConnection();

      // Plain HTTP connections keep the JVM default socket settings.
      if (urlConnection instanceof final HttpsURLConnection httpsConnection) {
        httpsConnection.setSSLSocketFactory(_sslSocketFactory);
      }

      // Arguments evaluate left to right, so getContentLength connects first and returns -1 when
      // the server sends no length. The input stream is passed on unread, and this method never
      // closes it.
      return new FilePreviewByteSource(
          urlConnection.getContentLength(),
          originalMimeType.toString(),
          urlConnection.getInputStream());
    } catch (final IOException e) {
      LOG.error("Could not load original image from file storage. URL: " + fileStorageUrl, e);
      throw e;
    }
  }

  @VisibleForTesting
  Optional<FilePreviewByteSource> getFilePreviewByteSource(
      final URL thumborServiceUrl, final ImagePreviewOptions options) throws IOException {
    URI uri;
    try {
      // Fails for URLs that are not valid URIs, such as those with unencoded spaces.
      uri = thumborServiceUrl.toURI();
    } catch (final URISyntaxException e) {
      LOG.error("URL to Thumbor couldn't be parsed into an URI. URL: " + thumborServiceUrl, e);
      return Optional.empty();
    }
    // By default retrieve() throws on 4xx/5xx statuses, and thumborPreview catches those.
    ResponseEntity<byte[]> response =
        _restClient
            .get()
            .uri(uri)
            .accept(options.getSupportedMediaTypes())
            .retrieve()
            .toEntity(byte[].class);

    final var contentTypeHeader = response.getHeaders().getContentType();

    // Without a content type, the bytes are discarded and apply serves the original instead.
    if (contentTypeHeader == null) {
      LOG.error("Thumbor didn't reply with Content-Type header for URL: '{}'.", thumborServiceUrl);
      return Optional.empty();
    }

    final byte[] body = response.getBody();
    if (body == null) {
      LOG.error("Thumbor didn't respond with content for URL: '{}'.", thumborServiceUrl);
      return Optional.empty();
    }

    final var byteSource = ByteSource.wrap(body);

    // HttpHeaders reports -1 when Content-Length is absent. In that case the byte count is used,
    // so a chunked 48,213-byte reply yields 48213.
    long size = response.getHeaders().getContentLength();
    if (size == -1L) {
      size = byteSource.size();
    }

    return Optional.of(
        new FilePreviewByteSource(size, contentTypeHeader.toString(), byteSource));
  }
}
