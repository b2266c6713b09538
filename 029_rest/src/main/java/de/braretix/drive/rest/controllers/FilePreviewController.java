/*
 * Serves preview content for documents and document versions over HTTP: an HTML preview with its
 * sibling resources, thumbnails, scaled images and a proxied video cover image. Handlers that take
 * dimensions validate them first, then call DocumentFrontendService.checkRead, and only then ask
 * FilePreviewService for a FilePreviewByteSource. The wrapResource overloads turn that source into
 * a 200 response with its size and content type, with an optional five-minute cache header. A
 * missing preview or an IOException from the service becomes UnknownResourceException, and a bad
 * size becomes BadRequestException.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Serves HTML previews, thumbnails and images of files.
 */
@RestController
@RequestMapping("/api/previews")
@Api("DocumentPreviews")
@ParametersAreNonnullByDefault
public class FilePreviewController {

    private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
    private static final String PREVIEW_NOT_AVAILABLE = "preview not available";
    /**
     * Applied only when a caller asks for caching. Private limits storage to the client's own
     * cache, and noTransform tells intermediaries not to alter the image bytes.
     */
    private static final CacheControl CACHE_FOR_FIVE_MINUTES =
        CacheControl.maxAge(5, TimeUnit.MINUTES).cachePrivate().noTransform();
    private final FilePreviewService _previewService;
    private final DocumentFrontendService _documentFrontendService;
    private final FeatureToggleProvider _featureToggleProvider;

    @Autowired
    public FilePreviewController(final FilePreviewService previewService,
        final DocumentFrontendService documentFrontendService, final FeatureToggleProvider featureToggleProvider) {
        _previewService = previewService;
        _documentFrontendService = documentFrontendService;
        _featureToggleProvider = featureToggleProvider;
    }

    /**
     * Serves the entry page by delegating with the fixed name index.html, so it gets the same read
     * check and not-found handling as any other preview resource.
     */
    @ApiOperation(produces = "text/html",
        value = "Returns a preview for the given documentVersionId in form of a HTML page.")
    @Nonnull
    @RequestMapping(value = "/{fileVersionId}/", method = RequestMethod.GET)
    public ResponseEntity<Resource> get(@ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentVersionId fileVersionId) throws IOException {
        return getHtmlResource(authCtx, fileVersionId, "index.html");
    }

    /**
     * The .+ pattern keeps the whole last segment, including dots as in index.html, as the
     * resource name, so Spring does not strip a suffix as a file extension. Read access is checked
     * before the service is asked. A null source means there is no such preview resource.
     */
    @ApiIgnore
    @Nonnull
    @RequestMapping(value = "/{fileVersionId}/{resource:.+}", method = RequestMethod.GET)
    public ResponseEntity<Resource> getHtmlResource(@ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentVersionId fileVersionId,
        @PathVariable(value = "resource") final String resourceName) throws IOException {
        _documentFrontendService.checkRead(authCtx, fileVersionId);
        final FilePreviewByteSource filePreview = _previewService.getFilePreview(fileVersionId, resourceName);
        if (filePreview != null) {
            return wrapResource(filePreview);
        }
        else {
            throw new UnknownResourceException(PREVIEW_NOT_AVAILABLE);
        }
    }

    /**
     * The size is validated before the read check, so an oversized request fails with 400 before
     * authorization runs. The PublishedFilter returned by checkRead is passed to the service along
     * with id and size. Spring binds a missing primitive boolean as false, so the response is
     * uncached unless cache=true is sent.
     */
    @ApiOperation(produces = "image/gif, image/jpeg, image/png",
        value = "Returns a thumbnail within the given size parameters.")
    @RequestMapping(value = "/thumbnail/{documentId}", method = RequestMethod.GET)
    @Nonnull
    public ResponseEntity<Resource> getThumbnail(@ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentId documentId, @RequestParam final int width,
        @RequestParam final int height,
        @RequestParam(name = "cache", required = false) final boolean
            withCache) {

        throwExceptionIfImageSizeExceedsLimit(width, height);
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, documentId);

        try {
            final FilePreviewByteSource preview = _previewService.getThumbnail(publishedFilter, documentId, width, height);
            return wrapResource(preview, withCache);
        }
        catch (final IOException e) {
            throw
                new UnknownResourceException(
                    "Thumbnail generation for the requested resource is not available.");
        }
    }

    /**
     * The defaults of 1920 by 1080 give 2,073,600 pixels, under the 75,000,000 limit, so a request
     * without parameters passes the size check. The endpoint is addressed by version id and never
     * adds a cache header.
     */
    @ApiOperation(value = "Returns the binary content of the requested image file version for preview. Keeps "
        + "aspect ratio.")
    @RequestMapping(value = "/previewImage/{fileVersionId}", method = RequestMethod.GET)
    @Nonnull
    public ResponseEntity<Resource> previewForImage(@ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentVersionId fileVersionId,
        @RequestParam(required = false, defaultValue = "1920") final int width,
        @RequestParam(required = false, defaultValue = "1080") final int height) {

        throwExceptionIfImageSizeExceedsLimit(width, height);
        _documentFrontendService.checkRead(authCtx, fileVersionId);

        try {
            return wrapResource(_previewService.getImage(fileVersionId, width, height));
        }
        catch (final IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * The read check runs before the feature toggle. With conversion disabled, an authorized
     * caller therefore gets not found. When the service yields a converted video URL, a new
     * RestTemplate fetches it, and the upstream ResponseEntity is returned as is, with its status,
     * headers and body. A null URL means there is no preview.
     */
    @ApiOperation(value = "Proxies the binary content of the cover image of the requested video.")
    @RequestMapping(value = "/previewVideoFile/{fileVersionId}", method = RequestMethod.GET)
    @Nonnull
    public ResponseEntity<Resource> previewForVideoFile(@ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentVersionId fileVersionId) {

        _documentFrontendService.checkRead(authCtx, fileVersionId);
        if (!_featureToggleProvider.isVideoConversionEnabled()) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }

        // proxy the content from the converted video url
        final String videoPreviewUrl = _previewService.getConvertedVideoUrl(fileVersionId);
        if (videoPreviewUrl != null) {
            final RestTemplate restTemplate = new RestTemplate();
            return restTemplate.exchange(videoPreviewUrl, HttpMethod.GET, null, Resource.class);
        }
        throw new UnknownResourceException(PREVIEW_NOT_AVAILABLE);
    }

    /**
     * Width and height default to 0, which passes the size check (0 × 0 = 0) and is forwarded to
     * the service unchanged. An UnsupportedOperationException from the service is mapped to not
     * found, just like an IOException.
     */
    @ApiOperation(produces = "image/gif, image/jpeg, image/png", value = "Returns the binary content of the " +
        "requested image file,"
        + "returns original image size on default and for gifs, keeps aspect ratio")
    @RequestMapping(value = "/image/{documentId}", method = RequestMethod.GET)
    @Nonnull
    public ResponseEntity<Resource> getImage(@ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentId documentId,
        @RequestParam(required = false, defaultValue = "0") final int width,
        @RequestParam(required = false, defaultValue = "0") final int height,
        @RequestParam(required = false) final boolean withCache) {
        throwExceptionIfImageSizeExceedsLimit(width, height);
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, documentId);
        try {
            return wrapResource(_previewService.getImage(publishedFilter, documentId, width, height), withCache);
        }
        catch (final UnsupportedOperationException | IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * The product is widened to long before multiplying, so large sides cannot wrap around in int
     * arithmetic. For example, 50,000 × 50,000 = 2,500,000,000 would overflow int, but as a long
     * it is rejected. With one negative side the product is negative, so it passes the first test
     * and is caught by the second.
     */
    private void throwExceptionIfImageSizeExceedsLimit(final int width, final int height) {
        if ((long) width * height >= 75000000) {
            throw new BadRequestException("The requested image exceeds the pixel limit of 75000000");
        }
        if (width < 0 || height < 0) {
            throw new BadRequestException("The requested image proportion size is less than 0.");
        }
    }

    /**
     * This is the uncached variant. The cast selects the CacheControl overload, whose null means
     * no Cache-Control header is set.
     */
    @VisibleForTesting
    @Nonnull
    static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource) throws IOException {
        return wrapResource(documentResource, (CacheControl) null);
    }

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
     * Content-Length and Content-type come from the source's metadata and are set before the
     * stream is opened. The body is a new buffered stream over the byte source, and an IOException
     * from opening it propagates to the calling handler.
     */
    @Nonnull
    private static ResponseEntity<Resource> wrapResource(final FilePreviewByteSource documentResource,
        @Nullable final CacheControl cacheControl)
        throws IOException {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (cacheControl != null) {
            httpHeaders.setCacheControl(cacheControl);
        }
        httpHeaders.setContentLength(documentResource.getSize());
        httpHeaders.add("Content-type", documentResource.getContentType());
        return new ResponseEntity<>(new InputStreamResource(documentResource.getByteSource().openBufferedStream()),
            httpHeaders, HttpStatus.OK);
    }
}
