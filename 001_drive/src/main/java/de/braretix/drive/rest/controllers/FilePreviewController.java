/*
 * Serves previews of stored files over REST under /api/previews: HTML preview pages, scaled images
 * and thumbnails, audio and video bytes fetched from a backend, and access tokens for video
 * previews. Document routes call DocumentFrontendService.checkRead first. That call also returns a
 * PublishedFilter, which FileService uses to find the latest version before the request moves on
 * to the matching version route. Image and HTML byte sources from FilePreviewService become
 * responses through the wrapResource overloads, with an optional five-minute private cache header.
 * Image routes check the requested width and height with throwExceptionIfImageSizeExceedsLimit,
 * and temporary uploads are checked by owner instead of by checkRead.
 */
package de.braretix.drive.rest.controllers;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.common.PreviewAccessTokenService;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.TempFileService;
import de.braretix.drive.business.preview.CropStrategy;
import de.braretix.drive.business.preview.ImagePreviewOptionsImpl;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/previews")
@Schema(description = "DocumentPreviews")
@ParametersAreNonnullByDefault
public class FilePreviewController {
	/**
	 * Used only by the deprecated video route, to record which clients still call it.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FilePreviewController.class);

	/**
	 * Shared message for failed image lookups and for token requests on documents that have no
	 * version.
	 */
	private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
	/**
	 * Thrown by getHtmlResource when the preview service finds no byte source for the requested
	 * name.
	 */
	private static final String PREVIEW_NOT_AVAILABLE = "preview not available";

	/**
	 * Produces a max-age of 300 seconds plus the private and no-transform directives: only the
	 * requesting client may cache the bytes, and intermediaries must not re-encode them.
	 */
	private static final CacheControl CACHE_FOR_FIVE_MINUTES = CacheControl.maxAge(5, TimeUnit.MINUTES).cachePrivate()
			.noTransform();

	/**
	 * Fixed bounding box that appIconImage passes as width and height. 512 x 512 is 262144 pixels,
	 * far below the pixel limit.
	 */
	private static final int APP_ICON_WIDTH = 512;
	private static final int APP_ICON_HEIGHT = 512;
	/**
	 * Bean qualified as driveFilePersistenceRestTemplate. embedFile uses it to fetch audio and
	 * video bytes and returns that response as its own.
	 */
	private final RestTemplate _restTemplate;
	private final FilePreviewService _previewService;
	private final DocumentFrontendService _documentFrontendService;
	private final FileService _fileService;
	private final PreviewAccessTokenService _previewAccessTokenService;
	private final TempFileService _tempFileService;

	@Autowired
	public FilePreviewController(
			@Qualifier("driveFilePersistenceRestTemplate")final RestTemplate restTemplate,
			final FilePreviewService previewService,
			final DocumentFrontendService documentFrontendService,
			final FileService fileService,
			final PreviewAccessTokenService previewAccessTokenService,
			final TempFileService tempFileService) {
		_restTemplate = restTemplate;
		_previewService = previewService;
		_documentFrontendService = documentFrontendService;
		_fileService = fileService;
		_previewAccessTokenService = previewAccessTokenService;
		_tempFileService = tempFileService;
	}

	/**
	 * Builds a response with no Cache-Control header by passing null. The call resolves to the
	 * CacheControl overload, because a boolean cannot be null.
	 */
	@Nonnull
	static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource)
			throws IOException {
		return wrapResource(documentResource, null);
	}

	/**
	 * Turns the request's boolean cache flag into a header choice. False goes through the
	 * one-argument overload, which sets no header; true attaches CACHE_FOR_FIVE_MINUTES.
	 */
	@Nonnull
	private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
			final boolean withCache)
			throws IOException {
		if (!withCache) {
			return wrapResource(documentResource);
		}
		return wrapResource(documentResource, CACHE_FOR_FIVE_MINUTES);
	}

	/**
	 * Content-Length comes from the byte source's reported size, not from the stream, so the two
	 * have to agree for clients to receive the whole body. The buffered stream is opened here, and
	 * an IOException from opening it reaches the caller.
	 */
	@Nonnull
	private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
			@Nullable final CacheControl cacheControl)
			throws IOException {
		final HttpHeaders httpHeaders = new HttpHeaders();

		if (cacheControl != null) {
			httpHeaders.setCacheControl(cacheControl);
		}
		httpHeaders.setContentLength(documentResource.getSize());
		httpHeaders.add("Content-type", documentResource.getContentType());

		final Resource resource = new InputStreamResource(documentResource.getByteSource().openBufferedStream());
		return new ResponseEntity<>(resource, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Returns a preview of the document, if available.
	 *
	 * @param fileVersionId id of the document.
	 */
	@Operation(description = "Returns a preview for the given documentVersionId in form of a HTML page.")
	@Nonnull
	@RequestMapping(value = "/{fileVersionId}/", method = RequestMethod.GET)
	public ResponseEntity<Resource> get(
			final AuthorizationContext authCtx,
			@PathVariable final DocumentVersionId fileVersionId)
			throws IOException {
		// The bare version route serves index.html from the same preview set. Because the route
		// ends in a slash, any relative link in that page resolves to getHtmlResource.
		return getHtmlResource(authCtx, fileVersionId, "index.html");
	}

	/**
	 * Returns a preview of the document, if available.
	 *
	 * @param fileVersionId id of the document.
	 * @param resourceName  relative path of the html resource.
	 */
	@Hidden
	@Nonnull
	@RequestMapping(value = "/{fileVersionId}/{resource:.+}", method = RequestMethod.GET)
	public ResponseEntity<Resource> getHtmlResource(
			final AuthorizationContext authCtx,
			@PathVariable final DocumentVersionId fileVersionId,
			@PathVariable(value = "resource")final String resourceName)
			throws IOException {
		// Read access on the version is checked before the lookup, so a caller without access
		// fails here and never learns whether a preview exists. The resource pattern .+ keeps dots
		// in the captured name, so a value such as index.html arrives whole.
		_documentFrontendService.checkRead(authCtx, fileVersionId);
		final FilePreviewByteSource filePreview = _previewService.getFilePreview(fileVersionId, resourceName);

		// A null byte source means no preview exists under that name. It becomes
		// UnknownResourceException rather than an empty body.
		if (filePreview != null) {
			return wrapResource(filePreview);
		}
		throw new UnknownResourceException(PREVIEW_NOT_AVAILABLE);
	}

	/**
	 * Returns the binary content of thumbnail for the requested document. Response
	 * image is with same aspect ratio with cropped height or width. Use case when
	 * width and height are predetermined.
	 *
	 * @param authCtx        - required authCtx.
	 * @param documentId     - the id of the document.
	 * @param withCache      - optional parameter to indicate that cache should be
	 *                       used.
	 *
	 * @return {@link ResponseEntity} with {@link Resource} of the image.
	 */
	@Operation(description = "Returns a thumbnail within the given size parameters.")
	@RequestMapping(value = "/thumbnail/{documentId}", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<Resource> getThumbnail(
			final AuthorizationContext authCtx,
			@Nullable @RequestHeader(value = "Accept", required = false)final MediaType[] acceptedMimeTypes,
			@PathVariable final DocumentId documentId,
			@RequestParam final int width,
			@RequestParam final int height,
			@RequestParam(name = "cache", required = false) final boolean withCache) {
		// Dimensions are validated before the read check, so an oversized or negative request
		// fails with BadRequestException without touching the document.
		throwExceptionIfImageSizeExceedsLimit(width, height);

		// The filter returned by checkRead goes to getImage, so the image lookup uses the same
		// published-state filter the permission check produced.
		final PublishedFilter publishedFilter = _documentFrontendService
				.checkRead(authCtx, (AbstractId) documentId);
		// The Accept media types, null when the header is absent, are handed to the builder to
		// restrict the output format. EXACT_DIMENSIONS gives the fixed-size cropped result.
		final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder
				.withStaticGifSupport(width, height).cropStrategy(CropStrategy.EXACT_DIMENSIONS)
				.supportedMediaTypes(acceptedMimeTypes).build();
		// An IOException from generating the image, or from opening its stream inside
		// wrapResource, is reported as an unavailable resource. With withCache set to true, the
		// five-minute private header is added.
		try {
			return wrapResource(_previewService.getImage(publishedFilter,
					documentId, previewOptions), withCache);
		} catch (final IOException e) {
			throw new UnknownResourceException(
					"Thumbnail generation for the requested resource is not available.");
		}
	}

	/**
	 * Returns the binary content of the preview image for the latest version of the
	 * requested document. Keeps aspect ratio.
	 */
	@Operation(description = "Returns the binary content of the preview image for the latest version of the requested document. Keeps aspect ratio.")
	@RequestMapping(value = "/previewImage/{documentId}/latest", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<Resource> previewForImageLatest(
			final AuthorizationContext authCtx,
			@Nullable @RequestHeader(value = "Accept", required = false)final MediaType[] acceptedMimeTypes,
			@PathVariable final DocumentId documentId,
			@RequestParam(required = false, defaultValue = "1920") final int width,
			@RequestParam(required = false, defaultValue = "1080") final int height) {
		// checkRead on the document both authorizes the caller and returns the filter that
		// getLastFileVersion uses to pick the latest version.
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx,
				(AbstractId) documentId);

		final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId, publishedFilter);
		// If no version matches under that filter, UnknownResourceException is thrown and names
		// the document id.
		if (fileVersion == null) {
			throw new UnknownResourceException(
					"No file version found for document id: '" + documentId + "'");
		}
		// Delegating repeats the size check and checks read access again on the resolved version.
		// With the defaults, 1920 x 1080 is 2073600 pixels and passes.
		return previewForImage(authCtx, acceptedMimeTypes, fileVersion.getId(),
				width, height);
	}

	/**
	 * Returns the binary content of the preview image for the latest version of the
	 * requested document with the fixed max size of 512 x 512 pixel. Keeps aspect ratio.
	 */
	@Operation(description = "Returns the binary content of the preview image for the latest version of the requested document with the fixed max size of "
			+ APP_ICON_WIDTH + " x " + APP_ICON_HEIGHT + " pixel." + "Keeps aspect ratio.")
	@RequestMapping(value = "/previewImage/{documentId}/appIcon", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<Resource> appIconImage(
			final AuthorizationContext authCtx,
			@Nullable @RequestHeader(value = "Accept", required = false)final MediaType[] acceptedMimeTypes,
			@PathVariable final DocumentId documentId) {

		// Reuses the latest-version path with a fixed 512 x 512 box, so app icons follow the same
		// permission and version rules as other previews.
		return previewForImageLatest(authCtx, acceptedMimeTypes, documentId, APP_ICON_WIDTH, APP_ICON_HEIGHT);
	}

	/**
	 * Returns the binary content of the preview image for the requested document
	 * version. Keeps aspect ratio.
	 */
	@Operation(description = "Returns the binary content of the preview image for the requested document version. Keeps aspect ratio.")
	@RequestMapping(value = "/previewImage/{fileVersionId}", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<Resource> previewForImage(final AuthorizationContext authCtx,
			@Nullable @RequestHeader(value = "Accept", required = false)final MediaType[] acceptedMimeTypes,
			@PathVariable final DocumentVersionId fileVersionId,
			@RequestParam(required = false, defaultValue = "1920") final int width,
			@RequestParam(required = false, defaultValue = "1080") final int height) {
		// The version-level read check runs here even when previewForImageLatest is the caller,
		// which has already checked the document.
		throwExceptionIfImageSizeExceedsLimit(width, height);
		_documentFrontendService.checkRead(authCtx, fileVersionId);

		// Uses the same option set as getImage (gifAsOriginal with KEEP_ASPECT_RATIO); only the
		// default dimensions differ.
		final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder
				.gifAsOriginal(width, height).cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
				.supportedMediaTypes(acceptedMimeTypes).build();

		try {
			// No cache header is set here. An IOException, including one raised while opening the
			// stream, becomes REQUESTED_FILE_WAS_NOT_FOUND.
			return wrapResource(_previewService.getImage(fileVersionId, previewOptions));
		} catch (final IOException e) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
	}

	/**
	 * Returns the binary content of the requested file.
	 *
	 * @deprecated Use {@link #embedFileLatest} or {@link #embedFile} instead
	 */
	@Deprecated
	@Operation(description = "Returns the binary content of the requested video.", hidden = true)
	@RequestMapping(value = "/previewVideoFile/{fileVersionId}", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<ByteArrayResource> previewForVideoFile(
			final AuthorizationContext authCtx,
			@RequestHeader final HttpHeaders headers,
			@PathVariable final DocumentVersionId fileVersionId) throws IOException {
		// The User-Agent header is logged as its value list so callers of the old route can be
		// traced. The request then follows the embedFile path with all of its original headers.
		LOG.warn("Call to deprecated route '/previewVideoFile'. User-Agent: '{}'.", headers.get("User-Agent"));

		return embedFile(authCtx, headers, fileVersionId);
	}

	/**
	 * Finds the document's last version under the filter from checkRead, then hands it to
	 * embedFile, which checks read access on that version again.
	 */
	@Operation(
			description = "Endpoint dedicated to streaming various resources. "
					+ "Returns the latest version of a document. "
					+ "Use this when download is not intended: "
					+ "1) download is not counted towards statistics "
					+ "2) byte-range requests are supported "
					+ "3) attempts to provide the most appropriate preview."
	)
	@GetMapping("/embed/{documentId}/latest")
	@Nonnull
	public ResponseEntity<ByteArrayResource> embedFileLatest(
			final AuthorizationContext authCtx,
			@RequestHeader final HttpHeaders requestHeaders,
			@PathVariable final DocumentId documentId) {
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, (AbstractId) documentId);
		final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId, publishedFilter);
		if (fileVersion == null) {
			throw new UnknownResourceException(
					"No file version found for document id: '" + documentId + "'");
		}
		return embedFile(authCtx, requestHeaders, fileVersion.getId());
	}

	/**
	 * Fetches audio or video bytes from a backend URL instead of reading them locally. The
	 * version's mime type picks the source, only the Range header is forwarded, and the backend's
	 * response is returned with its status and headers.
	 */
	@Operation(
			description = "Endpoint dedicated to streaming various resources. "
					+ "Use this when download is not intended: "
					+ "1) download is not counted towards statistics "
					+ "2) byte-range requests are supported "
					+ "3) attempts to provide the most appropriate preview."
	)
	@GetMapping("/embed/{fileVersionId}")
	@Nonnull
	public ResponseEntity<ByteArrayResource> embedFile(
			final AuthorizationContext authCtx,
			@RequestHeader final HttpHeaders requestHeaders,
			@PathVariable final DocumentVersionId fileVersionId) {
		_documentFrontendService.checkRead(authCtx, fileVersionId);
		final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
		if (fileVersion == null) {
			throw new UnknownResourceException(
					"No file version found for file version id: '" + fileVersionId + "'");
		}
		// Only the primary type decides the source. For a stored type of video/mp4, getType()
		// returns video.
		final MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersion.getMimeType());
		final URI backendRequestUrl;
		switch (mimeType.getType()) {
			case "audio":
				// Audio comes directly from the file storage URL of the stored version.
				backendRequestUrl = URI.create(_fileService.getFileStorageUrl(fileVersion));
				break;
			case "video":
				// Video is served in its converted form, whose URL comes from the preview service
				// rather than from the stored original.
				backendRequestUrl = URI.create(_previewService.getConvertedVideoUrl(fileVersionId));
				break;
			default:
				// Any other primary type, such as image or application, gets an empty 400 response
				// before any backend call is made.
				return ResponseEntity.badRequest().build();
		}

		HttpHeaders httpHeaders = new HttpHeaders();
		// Forwarding the Range header lets players seek: a request for bytes=0-1023 reaches the
		// backend as sent. Without a Range header, the backend is asked for the whole file.
		if (!requestHeaders.getRange().isEmpty()) {
			httpHeaders.setRange(requestHeaders.getRange());
		}
		// The headers are made read-only before they go into the outgoing request entity.
		httpHeaders = HttpHeaders.readOnlyHttpHeaders(httpHeaders);
		final RequestEntity<Void> judoRequest = RequestEntity
				.get(backendRequestUrl)
				.headers(httpHeaders)
				.build();

		// The body is read into a ByteArrayResource, so the requested range is held fully in
		// memory before it is returned.
		return _restTemplate.exchange(judoRequest, ByteArrayResource.class);
	}

	/**
	 * Return a token which is used for downloading video previews without
	 * authentication.
	 *
	 * @param documentId document id from the latest file version
	 */
	@Operation(description = "Get the JWT encoded and signed fileVersionId for downloading video previews without authentication for the latest version of the document")
	@RequestMapping(value = "/preview/{documentId}/accessToken", method = RequestMethod.GET, produces = "application/json")
	@Nonnull
	public String getPreviewAccessToken(
			final AuthorizationContext authCtx,
			@PathVariable final DocumentId documentId) {
		// checkRead on the document supplies the filter that decides which version counts as the
		// latest.
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, (AbstractId) documentId);

		final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId, publishedFilter);
		if (fileVersion == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}

		// Read access is checked again, on the document and then on the resolved version, before
		// the token is built.
		_documentFrontendService.checkRead(authCtx, (AbstractId) documentId);
		final DocumentVersionId fileVersionId = fileVersion.getId();
		_documentFrontendService.checkRead(authCtx, fileVersionId);
		// The token is issued only after the preview service's check that a preview will
		// eventually exist for this version.
		_previewService.checkPreviewWillBeAvailableAtOnePoint(fileVersionId);
		// JSONObject.quote wraps the encoded token in double quotes and escapes it, so the body is
		// a valid JSON string for the application/json content type.
		return JSONObject.quote(_previewAccessTokenService.encodeFileVersionId(fileVersionId));
	}

	/**
	 * Returns the binary content of the requested document. Returns original image
	 * size on default and for gifs as well.
	 */
	@Operation(description = "Returns the binary content of the requested document,returns original image size on default and for gifs, keeps aspect ratio")
	@RequestMapping(value = "/image/{documentId}", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<Resource> getImage(
			final AuthorizationContext authCtx,
			@Nullable @RequestHeader(value = "Accept", required = false)final MediaType[] acceptedMimeTypes,
			@PathVariable final DocumentId documentId,
			@Parameter(schema = @Schema(defaultValue = "0"), description = "The maximum width. If set to 0, the original width of the resource is used.") @RequestParam(required = false, defaultValue = "0") final int width,
			@Parameter(schema = @Schema(defaultValue = "0"), description = "The maximum height. If set to 0, the original height of the resource is used.") @RequestParam(required = false, defaultValue = "0") final int height,
			@Parameter(schema = @Schema(defaultValue = "0"), description = "Set to true if you wish to receive a cache header (a few minutes only).") @RequestParam(required = false) final boolean withCache) {
		// Size validation runs first. With the default 0 x 0, the product is 0 and the check
		// passes.
		throwExceptionIfImageSizeExceedsLimit(width, height);

		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx,
				(AbstractId) documentId);

		// Width and height of 0 means that we are promised to receive the original
		// resource for gifs as well.
		final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder
				.gifAsOriginal(width, height).cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
				.supportedMediaTypes(acceptedMimeTypes).build();
		// UnsupportedOperationException from the preview service is also mapped to not found,
		// along with I/O failures from generating the image or opening its stream.
		try {
			return wrapResource(
					_previewService.getImage(publishedFilter, documentId, previewOptions),
					withCache);
		} catch (final UnsupportedOperationException | IOException e) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
	}

	/**
	 * Provides a route to retrieve the binary content for an image of a specific
	 * size for temporary uploaded images.
	 */
	@Operation(description = "Provides an endpoint to retrieve binary content of an image for specific parameters.")
	@RequestMapping(value = "/image/temporary/{id}", method = RequestMethod.GET)
	@Nonnull
	public ResponseEntity<Resource> getPreviewForTemporaryUpload(
			final AuthorizationContext authCtx,
			@Nullable @RequestHeader(value = "Accept", required = false) final MediaType[] acceptedMimeTypes,
			@PathVariable final TempFileId id,
			@Parameter(schema = @Schema(defaultValue = "0"), description = "Set to 0 to use the original width of the resource.") @RequestParam(required = false, defaultValue = "0") final int width,
			@Parameter(schema = @Schema(defaultValue = "0"), description = "Set to 0 to use the original height of the resource.") @RequestParam(required = false, defaultValue = "0") final int height,
			@Parameter(schema = @Schema(defaultValue = "KEEP_ASPECT_RATIO"), description = "A strategy how to handle image dimensions when applying width and height. See CropStrategy enum for more information.") @RequestParam(required = false, defaultValue = "KEEP_ASPECT_RATIO") final CropStrategy cropStrategy)
			throws IOException {
		// Checked before the temp file lookup, as in the other image routes.
		throwExceptionIfImageSizeExceedsLimit(width, height);

		// The temp file is fetched through the bulk lookup with a one-element set and then taken
		// from the returned map by the same id.
		final TempFileBO tempFileBO = _tempFileService.getTempFiles(Set.of(id)).get(id);
		// Only the person who owns the upload may preview it. Other callers get
		// UnknownResourceException, the same type used for missing resources.
		if (!tempFileBO.getOwner().equals(authCtx.getPersonId())) {
			throw new UnknownResourceException("Person is not allowed to request a preview for this file.");
		}

		// Unlike the document routes, the caller chooses the crop strategy. Spring converts the
		// cropStrategy parameter by enum constant name and defaults to KEEP_ASPECT_RATIO.
		final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder
				.withStaticGifSupport(width, height).cropStrategy(cropStrategy)
				.supportedMediaTypes(acceptedMimeTypes).build();

		// No cache header is set, and an IOException leaves this method as declared.
		return wrapResource(_previewService.getImage(id, previewOptions));
	}

	/**
	 * Rejects a request first by total pixel count, then by negative sides. The product is
	 * computed as a long so it cannot overflow: 10000 x 10000 is 100000000, at or above 75000000,
	 * and is rejected, whereas int arithmetic would wrap for values such as 50000 x 50000. 1920 x
	 * 1080 is 2073600 and passes, and zero sides give 0 and pass. A single negative side makes the
	 * product negative, so it passes the first check and is caught by the second.
	 */
	private void throwExceptionIfImageSizeExceedsLimit(final int width, final int height) {
		if ((long) width * height >= 75000000) {
			throw new BadRequestException("The requested image exceeds the pixel limit of 75000000");
		}

		if (width < 0 || height < 0) {
			throw new BadRequestException("The requested image proportion size is less than 0.");
		}
	}
}
