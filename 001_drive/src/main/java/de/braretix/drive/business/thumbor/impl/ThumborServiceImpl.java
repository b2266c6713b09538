/*
 * Turns a stored image into a preview. apply rejects unsupported media types, builds a Thumbor URL
 * from the preview options and fetches the rendered bytes with the injected RestTemplate. The
 * result falls back to the original file from storage when the health check reports Thumbor down,
 * or when the fetch ends in an IOException, a gateway timeout, an unparsable URL, or a response
 * without a Content-Type or body. A failure to load the original is logged and rethrown as
 * IOException.
 */
package de.braretix.drive.business.thumbor.impl;

import static java.util.Optional.empty;
import static java.util.Optional.of;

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
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@Service
@ParametersAreNonnullByDefault
@Observed
public class ThumborServiceImpl implements ThumborService {

	private static final Logger LOG = LoggerFactory.getLogger(ThumborServiceImpl.class);

	private final String _thumborHostname;

	private final int _thumborPort;

	private final ThumborHealthCheck _thumborHealthCheck;

	private final RestTemplate _restTemplate;

	@Autowired
	public ThumborServiceImpl(@Value("${just-thumbor.host:localhost}") final String thumborHostname,
			@Value("${just-thumbor.port:8888}") final int thumborPort,
			final ThumborHealthCheck thumborHealthCheck,
			@Qualifier("driveFilePersistenceRestTemplate") final RestTemplate restTemplate) {
		_thumborHostname = thumborHostname;
		_thumborPort = thumborPort;
		_thumborHealthCheck = thumborHealthCheck;
		_restTemplate = restTemplate;
	}

	@Nonnull
	private Optional<FilePreviewByteSource> thumborPreview(final URL thumborUrl,
			final ImagePreviewOptions options) {
		// Skips the HTTP call while the last scheduled health poll failed; apply then serves the
		// original.
		if (!_thumborHealthCheck.isAvailable()) {
			return empty();
		}
		try {
			// An IOException and a 504 from Thumbor both end in an empty result, while other HTTP
			// error exceptions from the exchange are not caught here and propagate.
			return getFilePreviewByteSource(thumborUrl, options);
		} catch (final IOException ignored) {
		} catch (final HttpServerErrorException.GatewayTimeout e) {
			LOG.info(
				"A gateway timeout exception was thrown. This usually happens when Thumbor rejects large files (> 100MB). URL: {}",
				thumborUrl);
		}
		return empty();
	}

	@Override
	public FilePreviewByteSource apply(final MediaType originalMimeType,
			final String fileStorageUrl, final ImagePreviewOptions options) throws IOException {

		// Rejecting the type here keeps unsupported types away from the URL builder, e.g.
		// application/pdf throws UnsupportedOperationException instead of falling back to the
		// original.
		if (!ThumborService.isMediaTypeSupported(originalMimeType)) {
			throw new UnsupportedOperationException("The given mime-type " + originalMimeType
													+ " is not supported.");
		}

		// For a GIF when isStaticGif is false, the builder returns the storage URL itself, so the
		// request below goes straight to storage.
		final URL thumborUrl = imagePreviewOptionsToUrl(originalMimeType, fileStorageUrl, options);

		// orElse receives an already evaluated argument, so originalImage runs on every call, even
		// when Thumbor produced a preview.
		return thumborPreview(thumborUrl, options).orElse(
			originalImage(fileStorageUrl, originalMimeType));
	}

	@Nonnull
	@VisibleForTesting
	URL imagePreviewOptionsToUrl(final MediaType originalMimeType, final String fileStorageUrl,
			ImagePreviewOptions options) {
		// Smart mode is always on. The fit-in segment is added only for KEEP_ASPECT_RATIO; every
		// other crop strategy builds a URL without it.
		final ThumborURLBuilder thumborUrlBuilder = new ThumborURLBuilder(_thumborHostname,
			_thumborPort, fileStorageUrl, originalMimeType.toString()).withHeight(
			options.getHeight())
			.withWidth(options.getWidth())
			.withSmart(true)
			.convertGifToStaticImage(options.isStaticGif())
			.withFitIn(
				options.getCropStrategy() == CropStrategy.KEEP_ASPECT_RATIO);

		return thumborUrlBuilder.build();
	}

	@Nonnull
	@VisibleForTesting
	FilePreviewByteSource originalImage(final String fileStorageUrl,
			final MediaType originalMimeType) throws IOException {
		try {
			return FilePreviewByteSource.fromURL(new URL(fileStorageUrl),
				originalMimeType.toString());
		} catch (final IOException e) {
			LOG.error("Could not load original image from Storage server. URL: " + fileStorageUrl,
				e);
			throw e;
		}
	}

	@Nonnull
	@VisibleForTesting
	Optional<FilePreviewByteSource> getFilePreviewByteSource(final URL thumborServiceUrl,
			final ImagePreviewOptions options) throws IOException {
		final URI uri;
		try {
			uri = thumborServiceUrl.toURI();
		} catch (final URISyntaxException e) {
			LOG.error("URL to Thumbor couldn't be parsed into an URI. URL: " + thumborServiceUrl,
				e);
			return empty();
		}

		final RequestEntity.HeadersBuilder<?> request = RequestEntity.get(uri);
		// The Accept header lists the media types that the options allow for the returned preview.
		request.accept(
			options.getSupportedMediaTypes());

		final ResponseEntity<byte[]> response = _restTemplate.exchange(request.build(),
			byte[].class);

		final org.springframework.http.MediaType contentTypeHeader = response.getHeaders()
			.getContentType();
		// Without a Content-Type the preview cannot be labelled, so the result is empty and apply
		// serves the original.
		if (contentTypeHeader == null) {
			LOG.error("Thumbor didn't reply with Content-Type header for URL: '{}'.",
				thumborServiceUrl);
			return empty();
		}

		final byte[] body = response.getBody();
		if (body == null) {
			LOG.error("Thumbor didn't respond with content for URL: '{}'.", thumborServiceUrl);
			return empty();
		}
		final ByteSource byteSource = ByteSource.wrap(body);
		// getContentLength returns -1 when the header is absent, and the size is then taken from
		// the buffered body, e.g. a 2048-byte array gives 2048.
		long size = response.getHeaders().getContentLength();
		if (size == -1L) {
			size = byteSource.size();
		}
		return of(new FilePreviewByteSource(size,
			contentTypeHeader.toString(), byteSource));
	}
}
