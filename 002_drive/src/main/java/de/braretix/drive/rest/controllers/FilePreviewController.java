/*
 * REST endpoints under /api/previews serve file previews: HTML preview resources, thumbnails and
 * scaled images, images of temporary uploads, audio and video proxied from a storage backend, and
 * preview access tokens. Most handlers first validate the requested pixel size and check read
 * access through DocumentFrontendService. They then ask FilePreviewService for a
 * FilePreviewByteSource and turn it into a 200 response with wrapResource. The "latest" and icon
 * routes resolve a document's last file version through FileService and then delegate to the
 * version-based handler, which repeats the read check with the version id. The temporary-upload
 * route checks file ownership instead of document read access.
 */
package de.braretix.drive.rest.controllers;

import static java.util.Objects.requireNonNull;
import static org.springframework.web.bind.annotation.RequestMethod.GET;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.common.PreviewAccessTokenService;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.TempFileService;
import de.braretix.drive.business.preview.CropStrategy;
import de.braretix.drive.business.preview.ImagePreviewOptionsImpl;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.rest.annotation.RetryOnVirusScan;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;

import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;

/**
 * Provides file previews via REST.
 */
@RestController
@RequestMapping("/api/previews")
public class FilePreviewController {

    /**
     * Fixed square size that appIconImage passes on as width and height.
     */
    public static final int APP_ICON_WIDTH = 512;
    public static final int APP_ICON_HEIGHT = 512;
    public static final int LOGIN_ICON_WIDTH = 330;
    public static final int LOGIN_ICON_HEIGHT = 70;

    private static final Logger LOG = LoggerFactory.getLogger(FilePreviewController.class);

    private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
    private static final String PREVIEW_NOT_AVAILABLE = "preview not available";
    /**
     * Private, no-transform caching for 33 hours; it is applied only through the boolean
     * wrapResource overload when a caller sets the cache flag on getThumbnail or getImage.
     */
    private static final CacheControl CACHE_FOR_LONG_TIME = CacheControl.maxAge(33, TimeUnit.HOURS)
            .cachePrivate()
            .noTransform();


    /**
     * Selected by the "mediaStreamingRestClient" qualifier; only embedFile uses it, to fetch audio
     * and video from backend URLs.
     */
    private final RestClient _mediaStreamingRestClient;

    private final FilePreviewService _previewService;

    private final DocumentFrontendService _documentFrontendService;
    private final FileService _fileService;
    private final PreviewAccessTokenService _previewAccessTokenService;
    private final TempFileService _tempFileService;

    @Autowired
    public FilePreviewController(
            @Qualifier("mediaStreamingRestClient") final RestClient mediaStreamingRestClient,
            final FilePreviewService previewService,
            final DocumentFrontendService documentFrontendService,
            final FileService fileService,
            final PreviewAccessTokenService previewAccessTokenService,
            final TempFileService tempFileService) {
        _mediaStreamingRestClient = mediaStreamingRestClient;
        _previewService = previewService;
        _documentFrontendService = documentFrontendService;
        _fileService = fileService;
        _previewAccessTokenService = previewAccessTokenService;
        _tempFileService = tempFileService;
    }

    /**
     * Passes a null CacheControl, so the response carries no Cache-Control header.
     */
    public static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource) throws IOException {
        return wrapResource(documentResource, (CacheControl)null);
    }

    /**
     * false routes through the public one-argument variant, giving no cache header; true attaches
     * CACHE_FOR_LONG_TIME.
     */
    private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
            final boolean withCache) throws IOException {
        if (!withCache) {
            return wrapResource(documentResource);
        } else {
            return wrapResource(documentResource, CACHE_FOR_LONG_TIME);
        }
    }

    /**
     * Builds every successful preview response: status 200, optional cache header, length and type
     * taken from the byte source. The byte source's stream is opened here and handed to Spring as
     * the body; requireNonNull throws if the source has no byte source.
     */
    private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
            @Nullable final CacheControl cacheControl) throws IOException {
        var httpHeaders = new HttpHeaders();
        if (cacheControl != null) {
            httpHeaders.setCacheControl(cacheControl);
        }
        // Content-Length comes from getSize, so it has to match the number of bytes the stream
        // actually yields.
        httpHeaders.setContentLength(documentResource.getSize());
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, documentResource.getContentType());
        return new ResponseEntity<>(
                new InputStreamResource(requireNonNull(documentResource.getByteSource()).openBufferedStream()),
                httpHeaders,
                HttpStatus.OK
        );
    }

    /**
     * A bare version path with a trailing slash serves the preview's "index.html" through the same
     * checks as any named resource.
     */
    @RequestMapping(value = "/{fileVersionId}/", method = GET)
    public ResponseEntity<Resource> get(final AuthorizationContext authCtx,
            @PathVariable final DocumentVersionId fileVersionId) throws IOException {
        return getHtmlResource(authCtx, fileVersionId, "index.html");
    }

    /**
     * The ".+" pattern keeps dots in the last path segment, so a name such as "app.js" arrives
     * whole.
     */
    @RequestMapping(value = "/{fileVersionId}/{resource:.+}", method = GET)
    public ResponseEntity<Resource> getHtmlResource(final AuthorizationContext authCtx,
            @PathVariable final DocumentVersionId fileVersionId,
            @PathVariable("resource") final String resourceName) throws IOException {
        // Read access is checked before the preview is looked up.
        _documentFrontendService.checkRead(authCtx, fileVersionId);
        FilePreviewByteSource filePreview = _previewService.getFilePreview(fileVersionId, resourceName);
        // A null preview from the service becomes UnknownResourceException rather than an empty
        // body.
        if (filePreview != null) {
            return wrapResource(filePreview);
        } else {
            throw new UnknownResourceException(PREVIEW_NOT_AVAILABLE);
        }
    }

    /**
     * Width and height are required here. When the "cache" parameter is absent, Spring binds the
     * primitive boolean as false, so no cache header is sent.
     */
    @RequestMapping(value = "/thumbnail/{documentId}", method = GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> getThumbnail(final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) @Nullable final MediaType[] acceptedMimeTypes,
            @PathVariable final DocumentId documentId,
            @RequestParam final int width,
            @RequestParam final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur,
            @RequestParam(name = "cache", required = false) final boolean withCache) {

        // The size check runs before the access check, so an oversized request gets a bad request
        // whatever the caller's rights.
        throwExceptionIfImageSizeExceedsLimit(width, height);

        _documentFrontendService.checkRead(authCtx, documentId);
        // Thumbnails are cut to the exact requested dimensions. The Accept header's media types,
        // null when the header is missing, are passed on so the service can pick an output format.
        ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.withStaticGifSupport(width, height)
                .withBlur(blur)
                .cropStrategy(CropStrategy.EXACT_DIMENSIONS)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();
        // Only IOException is mapped to a not-found style error; other exceptions from the service
        // propagate unchanged.
        try {
            return wrapResource(_previewService.getImage(documentId,
                    previewOptions), withCache);
        } catch (IOException e) {
            throw new UnknownResourceException("Thumbnail generation for the requested resource is not available.");
        }
    }

    /**
     * Defaults are 1920 by 1080 with no blur. The size limit is enforced only inside
     * previewForImage, after the read check and version lookup here.
     */
    @RequestMapping(value = "/previewImage/{documentId}/latest", method = GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> previewForImageLatest(final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) @Nullable final MediaType[] acceptedMimeTypes,
            @PathVariable final DocumentId documentId,
            @RequestParam(required = false, defaultValue = "1920") final int width,
            @RequestParam(required = false, defaultValue = "1080") final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur) {

        _documentFrontendService.checkRead(authCtx, documentId);
        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new UnknownResourceException("No file version found for document id: '" + documentId + "'");
        }
        // Delegates with the resolved version id; previewForImage checks read access again for
        // that id.
        return previewForImage(authCtx, acceptedMimeTypes, fileVersion.getId(), width, height, blur);
    }

    /**
     * Retrieves a preview image representation of a document for application icon usage.
     *
     * @param authCtx the authorization context of the caller, used to verify read access
     * @param acceptedMimeTypes the list of media types accepted by the caller
     * @param documentId the unique identifier of the document for which to generate the preview image
     * @return a ResponseEntity containing the preview image resource of the specified document
     */
    @RequestMapping(value = "/previewImage/{documentId}/appIcon", method = GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> appIconImage(final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) @Nullable final MediaType[] acceptedMimeTypes,
            @PathVariable final DocumentId documentId) {

        // Forces 512 by 512 with blur 0, so app icons use the same KEEP_ASPECT_RATIO path as
        // previewForImageLatest.
        return previewForImageLatest(authCtx, acceptedMimeTypes, documentId, APP_ICON_WIDTH, APP_ICON_HEIGHT, 0);
    }

    /**
     * Unlike the thumbnail route, this one keeps the aspect ratio and never adds a cache header.
     */
    @RequestMapping(value = "/previewImage/{fileVersionId}", method = GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> previewForImage(final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) @Nullable final MediaType[] acceptedMimeTypes,
            @PathVariable final DocumentVersionId fileVersionId,
            @RequestParam(required = false, defaultValue = "1920") final int width,
            @RequestParam(required = false, defaultValue = "1080") final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur) {

        // The default 1920 by 1080 is 2,073,600 pixels, well under the limit.
        throwExceptionIfImageSizeExceedsLimit(width, height);

        _documentFrontendService.checkRead(authCtx, fileVersionId);
        ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.gifAsOriginal(width, height)
                .withBlur(blur)
                .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();
        try {
            return wrapResource(_previewService.getImage(fileVersionId, previewOptions));
        } catch (IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * Logs the caller's User-Agent values on each call and then behaves exactly like embedFile.
     */
    @Deprecated
    @RequestMapping(value = "/previewVideoFile/{fileVersionId}", method = GET)
    public ResponseEntity<Resource> previewForVideoFile(final AuthorizationContext authCtx,
            @RequestHeader final HttpHeaders headers,
            @PathVariable final DocumentVersionId fileVersionId) throws IOException {
        LOG.warn("Call to deprecated route '/previewVideoFile'. User-Agent: '{}'.",
                headers.get(HttpHeaders.USER_AGENT)
        );
        return embedFile(authCtx, headers, fileVersionId);
    }

    /**
     * Resolves the document's newest file version and then hands off to embedFile, which repeats
     * the read check for that version.
     */
    @GetMapping("/embed/{documentId}/latest")
    public ResponseEntity<Resource> embedFileLatest(final AuthorizationContext authCtx,
            @RequestHeader final HttpHeaders requestHeaders,
            @PathVariable final DocumentId documentId) {
        _documentFrontendService.checkRead(authCtx, documentId);
        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new UnknownResourceException("No file version found for document id: '" + documentId + "'");
        }
        return embedFile(authCtx, requestHeaders, fileVersion.getId());
    }

    @GetMapping("/embed/{fileVersionId}")
    public ResponseEntity<Resource> embedFile(final AuthorizationContext authCtx,
            @RequestHeader final HttpHeaders requestHeaders,
            @PathVariable final DocumentVersionId fileVersionId) {
        _documentFrontendService.checkRead(authCtx, fileVersionId);
        // A successful read check does not guarantee the version exists, so null is handled
        // separately here.
        FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersion == null) {
            throw new UnknownResourceException("No file version found for file version id: '" + fileVersionId + "'");
        }

        // Spring's parseMimeType throws InvalidMimeTypeException if the stored MIME type string is
        // malformed.
        final MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersion.getMimeType());

        final URI backendRequestUrl;
        // Only the top-level type decides the source. "audio/mpeg" streams the stored file itself,
        // "video/mp4" streams the converted video, and anything else, e.g. "image/png", gets an
        // empty 400 response.
        switch (mimeType.getType()) {
            case "audio" ->
                backendRequestUrl = URI.create(_fileService.getFileStorageUrl(fileVersion));
            case "video" -> backendRequestUrl = URI.create(_previewService.getConvertedVideoUrl(fileVersion));
            default -> {
                return ResponseEntity.badRequest().build();
            }
        }

        // Forwards only the client's Range header, so seeking and partial playback reach the
        // backend. Without one, the backend is asked for the whole file.
        final Consumer<HttpHeaders> headersConsumer = httpHeaders -> {
            if (!requestHeaders.getRange().isEmpty()) {
                httpHeaders.setRange(requestHeaders.getRange());
            }
        };

        // exchange is called with close set to false, so the backend response stays open after the
        // lambda returns and its body stream can still be copied to the client by Spring.
        return _mediaStreamingRestClient.get()
                .uri(backendRequestUrl)
                .headers(headersConsumer)
                .exchange((request, response) -> {
                    HttpHeaders responseHeaders = new HttpHeaders();
                    responseHeaders.addAll(response.getHeaders());

                    // The backend's status and all of its headers are copied verbatim, so a 206
                    // with Content-Range passes through unchanged.
                    return ResponseEntity.status(response.getStatusCode())
                            .headers(responseHeaders)
                            .body(new InputStreamResource(response.getBody()));
                }, false);
    }

    /**
     * Returns the encoded token string as the body, declared as application/json.
     */
    @RequestMapping(value = "/preview/{documentId}/accessToken", method = GET, produces = "application/json")
    public String getPreviewAccessToken(final AuthorizationContext authCtx,
            @PathVariable final DocumentId documentId) {

        _documentFrontendService.checkRead(authCtx, documentId);
        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }

        // Read access is checked once more by document id here and then by the resolved version
        // id.
        _documentFrontendService.checkRead(authCtx, documentId);
        DocumentVersionId fileVersionId = fileVersion.getId();
        _documentFrontendService.checkRead(authCtx, fileVersionId);

        // The token is issued only after this preview availability check returns normally.
        _previewService.checkPreviewWillBeAvailableAtOnePoint(fileVersionId);

        return _previewAccessTokenService.encodeFileVersionId(fileVersionId);
    }

    /**
     * Width and height default to 0 and are passed to the builder as is. The cache flag is bound
     * from the "withCache" query parameter, not "cache" as on the thumbnail route.
     */
    @RequestMapping(value = "/image/{documentId}", method = GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> getImage(final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) @Nullable final MediaType[] acceptedMimeTypes,
            @PathVariable final DocumentId documentId,
            @RequestParam(required = false, defaultValue = "0") final int width,
            @RequestParam(required = false, defaultValue = "0") final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur,
            @RequestParam(required = false) final boolean withCache) {

        throwExceptionIfImageSizeExceedsLimit(width, height);

        _documentFrontendService.checkRead(authCtx, documentId);
        ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.gifAsOriginal(width, height)
                .withBlur(blur)
                .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();
        // UnsupportedOperationException from the service is mapped like IOException, so both yield
        // the same not-found error.
        try {
            return wrapResource(_previewService.getImage(documentId, previewOptions), withCache);
        } catch (UnsupportedOperationException | IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * Retrieves a preview of a temporary image file for a given authorization context and file ID.
     * This method checks if the authenticated user is the owner of the file and validates that the requested image
     * dimensions do not exceed the limit. If the user is authorized, a preview of the image is returned with the
     * specified dimensions, blur, and crop strategy.
     * Throws an UnknownResourceException if the file does not exist or if the user is not allowed to view it.
     *
     * @param authCtx the authorization context containing the current user's credentials
     * @param acceptedMimeTypes the array of acceptable media types for the response
     * @param id the identifier of the temporary image file for which the preview is requested
     * @param width the desired width of the image preview
     * @param height the desired height of the image preview
     * @param blur the blur factor to apply to the image preview
     * @param cropStrategy the strategy to apply when cropping the image
     * @return a ResponseEntity containing the preview of the image as a Resource
     * @throws IOException if an I/O error occurs while retrieving the image preview
     */
    @RequestMapping(value = "/image/temporary/{id}", method = GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> getPreviewForTemporaryUpload(final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) @Nullable final MediaType[] acceptedMimeTypes,
            @PathVariable final TempFileId id,
            @RequestParam(required = false, defaultValue = "0") final int width,
            @RequestParam(required = false, defaultValue = "0") final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur,
            @RequestParam(required = false, defaultValue = "KEEP_ASPECT_RATIO")
            final CropStrategy cropStrategy
    ) throws IOException {
        // Validates the size before the temporary file is loaded.
        throwExceptionIfImageSizeExceedsLimit(width, height);

        // Looks up a one-element set; an unknown id yields null from the returned map.
        final TempFileBO tempFileBO = _tempFileService.getTempFiles(Set.of(id)).get(id);

        // A missing file and a file owned by another person produce the same exception, so the
        // response does not distinguish the two cases. Ownership is the only access check on this
        // route.
        if (tempFileBO == null || !tempFileBO.getOwner().equals(authCtx.getPersonId())) {
            throw new UnknownResourceException("Person is not allowed to request a preview for this file.");
        }

        // Unlike the other routes, the crop strategy is chosen by the caller and defaults to
        // KEEP_ASPECT_RATIO.
        final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.withStaticGifSupport(width, height)
                .withBlur(blur)
                .cropStrategy(cropStrategy)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();
        // The service needs the caller's tenant id; requireNonNull throws if the context has none.
        // IOException is not caught here and propagates to the caller.
        return wrapResource(
                _previewService.getImage(id, previewOptions, requireNonNull(authCtx.getTenantId()))
        );
    }

    /**
     * Rejects requests whose pixel count is 75,000,000 or more, or whose width or height is
     * negative. Zero is allowed for both.
     */
    private void throwExceptionIfImageSizeExceedsLimit(final int width, final int height) {
        // The product is computed in long because 100000 by 100000 would overflow int. For
        // example, 10000 by 7500 is exactly 75,000,000 and is rejected, while 10000 by 7499
        // passes.
        if (((long) width * height) >= 75000000) {
            throw new BadRequestException("The requested image exceeds the pixel limit of 75000000");
        }
        // This check runs second: one negative side gives a negative product that passes the first
        // test and is caught here, while -10000 by -8000 gives 80,000,000 and is rejected with the
        // pixel-limit message instead.
        if (width < 0 || height < 0) {
            throw new BadRequestException("The requested image proportion size is less than 0.");
        }
    }
}
