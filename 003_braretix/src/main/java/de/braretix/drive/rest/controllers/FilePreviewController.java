/*
 * Serves previews under /api/previews: generated HTML preview pages, resized or blurred images and
 * thumbnails, audio and video streams, and signed access tokens for previews. Most endpoints first
 * check read access through DocumentFrontendService. Image endpoints also validate the requested
 * size, build ImagePreviewOptionsImpl, fetch a FilePreviewByteSource from FilePreviewService and
 * turn it into a response with wrapResource. The "latest" variants look up the newest file version
 * of a document and then delegate to the version-based method. Embed endpoints do not load bytes
 * themselves. They proxy the media URL through the shared streaming RestClient, forward the
 * client's Range header and relay the backend response.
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
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.rest.annotation.RetryOnVirusScan;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;

/**
 * Presents previews for a specific documentVersionId.
 */
@RestController
@RequestMapping("/api/previews")
@Schema(description = "DocumentPreviews")
public class FilePreviewController {

    /**
     * Width and height passed by appIconImage. Both sides are 512, so the aspect-ratio strategy
     * fits the image inside a 512 x 512 square.
     */
    public static final int APP_ICON_WIDTH = 512;
    public static final int APP_ICON_HEIGHT = 512;
    public static final int LOGIN_ICON_WIDTH = 330;
    public static final int LOGIN_ICON_HEIGHT = 70;

    private static final Logger LOG = LoggerFactory.getLogger(FilePreviewController.class);

    /**
     * Message for UnknownResourceException when a file version is missing or image generation
     * fails in previewForImage, getImage or getPreviewAccessToken.
     */
    private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
    /**
     * Message used by getHtmlResource when the preview service has no resource under the requested
     * name.
     */
    private static final String PREVIEW_NOT_AVAILABLE = "preview not available";

    /**
     * Sent only when a caller asks for caching. 33 hours is a max-age of 118800 seconds. Private
     * keeps shared caches from storing the response, and no-transform forbids intermediaries from
     * re-encoding the image.
     */
    private static final CacheControl CACHE_FOR_LONG_TIME = CacheControl.maxAge(33, TimeUnit.HOURS).cachePrivate()
            .noTransform();
    /**
     * Used only by embedFile to fetch audio or converted video from a backend URL and relay it.
     */
    private final RestClient _mediaStreamingRestClient;

    private final FilePreviewService _previewService;
    private final DocumentFrontendService _documentFrontendService;
    private final FileService _fileService;
    private final PreviewAccessTokenService _previewAccessTokenService;
    private final TempFileService _tempFileService;

    /**
     * All collaborators arrive through the constructor; the streaming client is picked by its bean
     * qualifier among other RestClient beans.
     */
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
     * Entry point that sends no Cache-Control header. A null literal cannot bind to the primitive
     * boolean overload, so this call resolves to the CacheControl overload with no cache value.
     */
    public static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource)
            throws IOException {
        return wrapResource(documentResource, null);
    }

    /**
     * Maps the request flag to headers. False goes back through the public one-argument method, so
     * no Cache-Control header is sent. True attaches CACHE_FOR_LONG_TIME.
     */
    private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
            final boolean withCache) throws IOException {
        if (!withCache) {
            return wrapResource(documentResource);
        }
        return wrapResource(documentResource, CACHE_FOR_LONG_TIME);
    }

    /**
     * Builds a 200 response whose Content-Length comes from getSize and whose Content-type comes
     * from the byte source. The body is a buffered stream opened here and read later, when Spring
     * writes the response. A null byte source fails with NullPointerException from requireNonNull
     * instead of an empty body.
     */
    private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
            final @Nullable CacheControl cacheControl) throws IOException {
        final HttpHeaders httpHeaders = new HttpHeaders();
        if (cacheControl != null) {
            httpHeaders.setCacheControl(cacheControl);
        }
        httpHeaders.setContentLength(documentResource.getSize());
        httpHeaders.add("Content-type", documentResource.getContentType());

        return new ResponseEntity<>(new InputStreamResource(
                Objects.requireNonNull(documentResource.getByteSource()).openBufferedStream()), httpHeaders,
                HttpStatus.OK);
    }

    /**
     * Returns previews as HTML page for the given documentVersionId.
     *
     * @param fileVersionId
     *         Id of the documentVersionId
     * @return Created preview for the requested documentVersionId.
     */
    @Operation(description = "Returns a preview for the given documentVersionId in form of a HTML page.")
    @RequestMapping(value = "/{fileVersionId}/", method = RequestMethod.GET)
    public ResponseEntity<Resource> get(
            final AuthorizationContext authCtx,
            @PathVariable final DocumentVersionId fileVersionId)
            throws IOException {
        // The trailing-slash route serves "index.html", so relative links inside that page resolve
        // to sibling resources handled by getHtmlResource.
        return getHtmlResource(authCtx, fileVersionId, "index.html");
    }

    /**
     * Serves generated preview resources such as HTML for documents.
     *
     * @param fileVersionId
     *         Id of the documentVersionId
     * @param resourceName
     *         Name of the resource
     * @return Created preview for the requested documentVersionId.
     */
    @Hidden
    @RequestMapping(value = "/{fileVersionId}/{resource:.+}", method = RequestMethod.GET)
    public ResponseEntity<Resource> getHtmlResource(
            final AuthorizationContext authCtx,
            @PathVariable final DocumentVersionId fileVersionId,
            @PathVariable("resource") final String resourceName)
            throws IOException {
        // Access is checked before the lookup, so a user without read rights gets the
        // authorization failure, not "preview not available". The ".+" pattern keeps dots in the
        // resource name, for example "style.css".
        _documentFrontendService.checkRead(authCtx, fileVersionId);

        final @Nullable FilePreviewByteSource filePreview = _previewService.getFilePreview(fileVersionId,
                resourceName);
        // A null preview means the service has no resource under that name for this version. It is
        // reported as an unknown resource.
        if (filePreview != null) {
            return wrapResource(filePreview);
        } else {
            throw new UnknownResourceException(PREVIEW_NOT_AVAILABLE);
        }
    }

    @Operation(description = "Returns a thumbnail within the given size parameters.")
    @RequestMapping(value = "/thumbnail/{documentId}", method = RequestMethod.GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> getThumbnail(
            final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) final MediaType @Nullable [] acceptedMimeTypes,
            @PathVariable final DocumentId documentId,
            final @RequestParam int width,
            final @RequestParam int height,
            final @RequestParam(required = false, defaultValue = "0") int blur,
            @RequestParam(name = "cache", required = false) boolean withCache) {
        // Size is validated before authorization. Width and height have no defaults here, so a
        // thumbnail request must name both.
        throwExceptionIfImageSizeExceedsLimit(width, height);
        _documentFrontendService.checkRead(authCtx, documentId);

        // Thumbnails are cut to the exact requested dimensions, unlike the image endpoints that
        // keep the aspect ratio. The Accept header array, which is null when the header is absent,
        // lets the service pick an output format the client accepts.
        final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder
                .withStaticGifSupport(width, height)
                .withBlur(blur)
                .cropStrategy(CropStrategy.EXACT_DIMENSIONS)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();

        final ResponseEntity<Resource> responseEntity;
        try {
            // An absent cache parameter arrives as false for the primitive boolean, so the
            // response carries no Cache-Control header unless cache=true is given.
            responseEntity = wrapResource(_previewService.getImage(documentId, previewOptions),
                    withCache);
        } catch (IOException e) {
            throw new UnknownResourceException(
                    "Thumbnail generation for the requested resource is not available.");
        }
        return responseEntity;
    }

    /**
     * Returns the binary content of the preview image for the latest version of the requested document
     *
     * @param documentId
     *         document id of the last documentVersionId to be previewed
     * @param width
     *         of image
     * @param height
     *         of image
     * @param blur
     *         of image
     * @return binary content of preview image
     */
    @Operation(description = "Returns the binary content of the preview image for the latest version of the " +
            "requested document. Keeps aspect ratio.")
    @RequestMapping(value = "/previewImage/{documentId}/latest", method = RequestMethod.GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> previewForImageLatest(
            final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) final MediaType @Nullable [] acceptedMimeTypes,
            @PathVariable final DocumentId documentId,
            @RequestParam(required = false, defaultValue = "1920") final int width,
            @RequestParam(required = false, defaultValue = "1080") final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur) {

        // Authorizes on the document before resolving its newest version. previewForImage is then
        // called directly, so it checks read access again on the version id and applies the size
        // check this method skips.
        _documentFrontendService.checkRead(authCtx, documentId);

        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new UnknownResourceException(
                    "No file version found for document id: '" + documentId + "'");
        }

        return previewForImage(authCtx, acceptedMimeTypes, fileVersion.getId(), width, height, blur);
    }

    @Operation(description = "Returns the binary content of the preview image for the latest version of the " +
            "requested document with the fixed max size of 512 x 512 pixel." +
            "Keeps aspect ratio.")
    @RequestMapping(value = "/previewImage/{documentId}/appIcon", method = RequestMethod.GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> appIconImage(
            final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) final MediaType @Nullable [] acceptedMimeTypes,
            @PathVariable final DocumentId documentId) {

        // Always requests a 512 x 512 bound with no blur, so the caller cannot influence the size.
        return previewForImageLatest(authCtx, acceptedMimeTypes, documentId, APP_ICON_WIDTH,
                APP_ICON_HEIGHT, 0);
    }

    /**
     * Returns the binary content of the preview image for the requested document version.
     *
     * @param fileVersionId
     *         Document version id
     * @param width
     *         max width parameter
     * @param height
     *         max height parameter
     * @param blur
     *         Defines the applied blur radius. A value of 0 results in no blur at all.
     * @return binary content of preview image
     */
    @Operation(description = "Returns the binary content of the preview image for the requested document version." +
            " Keeps aspect ratio.")
    @RequestMapping(value = "/previewImage/{fileVersionId}", method = RequestMethod.GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> previewForImage(
            final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) final MediaType @Nullable [] acceptedMimeTypes,
            @PathVariable final DocumentVersionId fileVersionId,
            @RequestParam(required = false, defaultValue = "1920") final int width,
            @RequestParam(required = false, defaultValue = "1080") final int height,
            @RequestParam(required = false, defaultValue = "0") final int blur) {
        // Defaults of 1920 x 1080 give 2,073,600 pixels, well under the limit. Explicit values are
        // checked before any access check or image work.
        throwExceptionIfImageSizeExceedsLimit(width, height);

        _documentFrontendService.checkRead(authCtx, fileVersionId);

        // Aspect ratio is kept, so width and height act as maximum bounds rather than exact output
        // dimensions.
        final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.gifAsOriginal(width, height)
                .withBlur(blur)
                .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();

        final ResponseEntity<Resource> responseEntity;
        try {
            // No cache header is offered on this route. Every response is sent without
            // Cache-Control.
            responseEntity = wrapResource(_previewService.getImage(fileVersionId, previewOptions));
        } catch (IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        return responseEntity;
    }

    @Deprecated
    @Operation(description = "Returns the binary content of the requested video.", hidden = true)
    @RequestMapping(value = "/previewVideoFile/{fileVersionId}", method = RequestMethod.GET)
    public ResponseEntity<Resource> previewForVideoFile(
            final AuthorizationContext authCtx,
            @RequestHeader final HttpHeaders headers,
            @PathVariable final DocumentVersionId fileVersionId) throws IOException {
        // Logs the caller's User-Agent so remaining clients of the old route can be identified,
        // then behaves exactly like embedFile.
        LOG.warn("Call to deprecated route '/previewVideoFile'. User-Agent: '{}'.", headers.get("User-Agent"));
        return embedFile(authCtx, headers, fileVersionId);
    }

    @Operation(description = "Endpoint dedicated to streaming various resources. Returns the latest " +
            "version of a document. Use this when download is not intended: " +
            "1) download is not counted towards statistics " +
            "2) byte-range requests are supported " +
            "3) attempts to provide the most appropriate preview.")
    @GetMapping("/embed/{documentId}/latest")
    public ResponseEntity<Resource> embedFileLatest(
            final AuthorizationContext authCtx,
            @RequestHeader final HttpHeaders requestHeaders,
            @PathVariable final DocumentId documentId) {

        // Same pattern as previewForImageLatest: authorize on the document, resolve the newest
        // version, and let embedFile authorize that version again.
        _documentFrontendService.checkRead(authCtx, documentId);

        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new UnknownResourceException(
                    "No file version found for document id: '" + documentId + "'");
        }

        return embedFile(authCtx, requestHeaders, fileVersion.getId());
    }

    /**
     * Intended for streaming when download is undesirable.
     * Use when the file must be accessible but download should not be counted towards statistics.
     * Byte range requests are supported.
     * For video files - preview will be streamed.
     */
    @Operation(description = "Endpoint dedicated to streaming various resources. Use this when download is not " +
            "intended: " +
            "1) download is not counted towards statistics " +
            "2) byte-range requests are supported " +
            "3) attempts to provide the most appropriate preview.")
    @GetMapping("/embed/{fileVersionId}")
    public ResponseEntity<Resource> embedFile(
            final AuthorizationContext authCtx,
            @RequestHeader final HttpHeaders requestHeaders,
            @PathVariable final DocumentVersionId fileVersionId) {

        _documentFrontendService.checkRead(authCtx, fileVersionId);
        // Authorization runs before the lookup, so a missing version is reported only to callers
        // allowed to read it.
        FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersion == null) {
            throw new UnknownResourceException(
                    "No file version found for file version id: '" + fileVersionId + "'");
        }

        // Only the top-level type decides the route. For example, "video/mp4" gives "video" and
        // "audio/mpeg" gives "audio". A malformed stored MIME type makes parseMimeType throw, and
        // other top-level types such as "image" get an empty 400 response.
        MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersion.getMimeType());
        URI backendRequestUrl;
        switch (mimeType.getType()) {
            // Audio is streamed from the stored file itself, while video is streamed from the
            // preview service's converted rendition.
            case "audio" -> backendRequestUrl = URI.create(_fileService.getFileStorageUrl(fileVersion));
            case "video" -> backendRequestUrl = URI.create(_previewService.getConvertedVideoUrl(fileVersion));
            default -> {
                return ResponseEntity.badRequest().build();
            }
        }

        // Only the Range header is forwarded. A client asking for "bytes=0-1023" lets the backend
        // answer with a partial response, and all other client headers stay behind.
        final Consumer<HttpHeaders> headersConsumer = httpHeaders -> {
            if (!requestHeaders.getRange().isEmpty()) {
                httpHeaders.setRange(requestHeaders.getRange());
            }
        };
        // The false flag keeps the backend response open after the lambda returns. The
        // InputStreamResource body is read only when Spring writes it to the client, and closing
        // at this point would cut the stream.
        return _mediaStreamingRestClient.get()
                .uri(backendRequestUrl)
                .headers(headersConsumer)
                .exchange((request, response) -> {

                    // pass the backend status, headers and body through unchanged
                    final HttpHeaders responseHeaders = new HttpHeaders();
                    // Copying every backend header keeps Content-Range, Content-Length and
                    // Content-Type consistent with the relayed status, for example a 206 answering
                    // a range request.
                    responseHeaders.addAll(response.getHeaders());

                    return ResponseEntity.status(response.getStatusCode())
                            .headers(responseHeaders)
                            .body(new InputStreamResource(response.getBody()));
                }, false);
    }

    @Operation(description = "Get the JWT encoded and signed fileVersionId for " +
            "downloading video previews without authentication for the latest version of the document")
    @RequestMapping(value = "/preview/{documentId}/accessToken", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public String getPreviewAccessToken(
            final AuthorizationContext authCtx,
            @PathVariable final DocumentId documentId) {

        // Read access on the document is required before a token is issued. The token itself is
        // meant to allow download without authentication.
        _documentFrontendService.checkRead(authCtx, documentId);

        final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }

        _documentFrontendService.checkRead(authCtx, documentId);
        final DocumentVersionId fileVersionId = fileVersion.getId();
        // The read check on the concrete version runs before the token is created for it.
        _documentFrontendService.checkRead(authCtx, fileVersionId);
        // Fails early if no preview can ever be produced for this version, so no token is issued
        // that would lead to nothing.
        _previewService.checkPreviewWillBeAvailableAtOnePoint(fileVersionId);

        // The token encodes the version id resolved now, so it keeps pointing at this version even
        // after a newer version is uploaded.
        return _previewAccessTokenService.encodeFileVersionId(fileVersionId);
    }

    @Operation(description = "Returns the binary content of the requested document," +
            "returns original image size on default and for gifs, keeps aspect ratio")
    @RequestMapping(value = "/image/{documentId}", method = RequestMethod.GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> getImage(
            final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) final MediaType @Nullable [] acceptedMimeTypes,
            @PathVariable final DocumentId documentId,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "The maximum width. If set to 0, the original width of the resource is used.")
            @RequestParam(required = false, defaultValue = "0") final int width,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "The maximum height. If set to 0, the original height of the resource is used.")
            @RequestParam(required = false, defaultValue = "0") final int height,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "Optional blur radius for the image. If set to 0, no blur is added")
            @RequestParam(required = false, defaultValue = "0") final int blur,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "Set to true if you wish to receive a cache header (for 33 hours).")
            @RequestParam(required = false) final boolean withCache) {
        // With the default width and height of 0, the product is 0 and both checks pass.
        throwExceptionIfImageSizeExceedsLimit(width, height);

        _documentFrontendService.checkRead(authCtx, documentId);

        // Same options as previewForImage, but addressed by document id, and the caller may ask
        // for a cache header.
        final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.gifAsOriginal(width, height)
                .withBlur(blur)
                .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();

        final ResponseEntity<Resource> responseEntity;
        try {
            responseEntity = wrapResource(_previewService.getImage(documentId, previewOptions),
                    withCache);
        } catch (UnsupportedOperationException | IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        return responseEntity;
    }

    @Operation(description = "Provides an endpoint to retrieve binary content of an image for specific parameters.")
    @RequestMapping(value = "/image/temporary/{id}", method = RequestMethod.GET)
    @RetryOnVirusScan
    public ResponseEntity<Resource> getPreviewForTemporaryUpload(
            final AuthorizationContext authCtx,
            @RequestHeader(value = "Accept", required = false) final MediaType @Nullable [] acceptedMimeTypes,
            @PathVariable final TempFileId id,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "Set to 0 to use the original width of the resource.")
            @RequestParam(required = false, defaultValue = "0") final int width,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "Set to 0 to use the original height of the resource.")
            @RequestParam(required = false, defaultValue = "0") final int height,
            @Parameter(schema = @Schema(defaultValue = "0"),
                    description = "Optional blur radius for the image. If set to 0, no blur is added")
            @RequestParam(required = false, defaultValue = "0") final int blur,
            @Parameter(schema = @Schema(defaultValue = "KEEP_ASPECT_RATIO"),
                    description = "A strategy how to handle image dimensions " +
                            "when applying width and height. See CropStrategy enum for more information.")
            @RequestParam(required = false, defaultValue = "KEEP_ASPECT_RATIO") final CropStrategy cropStrategy)
            throws IOException {

        throwExceptionIfImageSizeExceedsLimit(width, height);

        // The service is queried with a one-element set, and get returns null when the id is
        // unknown.
        @Nullable TempFileBO tempFileBO = _tempFileService.getTempFiles(Set.of(id)).get(id);
        // Ownership replaces the document read check, because temporary uploads are tied only to
        // the person who uploaded them. An unknown id and someone else's file both give the same
        // error, so the two cases cannot be told apart.
        if (tempFileBO == null || !tempFileBO.getOwner().equals(authCtx.getPersonId())) {
            throw new UnknownResourceException("Person is not allowed to request a preview for this file.");
        }

        // Unlike the other image routes, the caller chooses the crop strategy, which defaults to
        // KEEP_ASPECT_RATIO.
        final ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.withStaticGifSupport(width,
                        height)
                .withBlur(blur)
                .cropStrategy(cropStrategy)
                .supportedMediaTypes(acceptedMimeTypes)
                .build();
        // I/O failures are not mapped here; they propagate as declared. A context without a tenant
        // id fails with NullPointerException before the service is called.
        return wrapResource(_previewService.getImage(
                id,
                previewOptions,
                Objects.requireNonNull(authCtx.getTenantId())));
    }

    /**
     * The product is computed as a long so large sides cannot overflow int. For example, 8660 x
     * 8660 = 74,995,600 passes, and 8661 x 8661 = 75,012,921 is rejected. Two negative sides give
     * a positive product, so -10000 x -10000 is rejected by the pixel limit first. A single
     * negative side makes the product negative and is caught by the second check.
     */
    private void throwExceptionIfImageSizeExceedsLimit(final int width, final int height) {
        if ((long) width * height >= 75_000_000) {
            throw new BadRequestException("The requested image exceeds the pixel limit of 75000000");
        }
        if (width < 0 || height < 0) {
            throw new BadRequestException("The requested image proportion size is less than 0.");
        }
    }
}
