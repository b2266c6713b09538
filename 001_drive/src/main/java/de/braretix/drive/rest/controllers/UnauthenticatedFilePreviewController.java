/*
 * Serves file previews without a logged-in user. The file version is identified by a token in the
 * path, which PreviewAccessTokenService turns back into a version id. Both endpoints first reject
 * versions whose document is deleted among published documents. After that, one endpoint proxies
 * the converted video from the file persistence backend through a RestTemplate, and the other
 * renders a preview image through FilePreviewService. Failing to find or read the file surfaces as
 * UnknownResourceException.
 */
package de.braretix.drive.rest.controllers;

import static de.braretix.drive.rest.controllers.FilePreviewController.wrapResource;

import de.braretix.drive.business.common.PreviewAccessTokenService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.preview.CropStrategy;
import de.braretix.drive.business.preview.ImagePreviewOptionsImpl;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.util.ContentDispositionUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/unauthenticated")
@Schema(description = "Unauthenticated File Previews")
@ParametersAreNonnullByDefault
public class UnauthenticatedFilePreviewController {

    /**
     * Shared by both endpoints, so a missing file version and a failed image read give the client
     * the same message.
     */
    private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";

    /**
     * Qualified template used to fetch converted videos from the file persistence backend.
     */
    private final RestTemplate _restTemplate;
    private final FileService _fileService;
    private final FilePreviewService _previewService;
    private final PreviewAccessTokenService _previewAccessTokenService;
    private final DocumentService _documentService;

    @Autowired
    public UnauthenticatedFilePreviewController(
            @Qualifier("driveFilePersistenceRestTemplate") RestTemplate restTemplate,
            FilePreviewService previewService,
            FileService fileService,
            PreviewAccessTokenService previewAccessTokenService,
            DocumentService documentService) {
        _restTemplate = restTemplate;
        _previewService = previewService;
        _fileService = fileService;
        _previewAccessTokenService = previewAccessTokenService;
        _documentService = documentService;
    }

    @Operation(description = "Binary content of the requested video.")
    @RequestMapping(value = "/previewVideoFile/{jwtEncodedFileVersionId}", method = RequestMethod.GET)
    @Nonnull
    public ResponseEntity<Resource> previewForVideoFile(final HttpServletResponse response, @PathVariable String jwtEncodedFileVersionId) {
        // The token is the only input that selects a file; these routes take no authorization
        // context.
        DocumentVersionId fileVersionId = _previewAccessTokenService.extractFileVersionId(jwtEncodedFileVersionId);

        // Runs before the version is loaded, so a deleted published document is reported as
        // deleted rather than as missing.
        checkDocumentNotDeleted(fileVersionId);

        final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        // Null means the id taken from the token has no stored file version.
        if (fileVersion == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }

        // The existence check comes first because the download header below needs the name from
        // the loaded version.
        String videoPreviewUrl = _previewService.getConvertedVideoUrl(fileVersionId);
        // The header is written straight onto the servlet response before the proxied body is
        // returned, marking the video as an attachment named after the file.
        ContentDispositionUtil.setContentDispositionAttachment(response::setHeader, fileVersion.getName());
        // Body and status come from the backend GET to the preview URL, and the ResponseEntity is
        // returned as received.
        return _restTemplate.exchange(videoPreviewUrl, HttpMethod.GET, null, Resource.class);
    }

    @Operation(description = "Returns the binary content of the preview image for the requested document version. " +
            "Keeps aspect ratio."
    )
    @RequestMapping(value = "/previewImage/{jwtEncodedFileVersionId}", method = RequestMethod.GET)
    @Nonnull
    public ResponseEntity<Resource> previewImageForVideoFile(
            @PathVariable String jwtEncodedFileVersionId,
            @RequestParam(required = false, defaultValue = "1920") final int width,
            @RequestParam(required = false, defaultValue = "1080") final int height
    ) {
        // The try spans the whole body, so any IOException thrown inside it, including from
        // getImage, becomes the same not-found error.
        try {
            DocumentVersionId fileVersion = _previewAccessTokenService.extractFileVersionId(jwtEncodedFileVersionId);

            checkDocumentNotDeleted(fileVersion);

            // Width and height default to 1920 and 1080 when the query omits them; a request with
            // only width=640 still uses a height of 1080.
            ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder
                    .gifAsOriginal(width, height)
                    .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
                    .build();

            // wrapResource is the helper from FilePreviewController, so both controllers build
            // image responses the same way.
            return wrapResource(_previewService.getImage(fileVersion, previewOptions));
        } catch (IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * Checks that the given document version is not deleted.
     *
     * @param documentVersion Requested document version of which to access the preview.
     * @throws UnknownResourceException If the document is published, but has been deleted.
     *                                  This is an exception case where we treat a deleted but published document as not given.
     */
    private void checkDocumentNotDeleted(DocumentVersionId documentVersion) throws UnknownResourceException {
        // ONLY_PUBLISHED limits the deletion check to the document's published state.
        boolean deleted = _documentService.isDeleted(documentVersion, PublishedFilter.ONLY_PUBLISHED);
        if (deleted) {
            throw new UnknownResourceException("The document version " + documentVersion  + " was deleted.");
        }
    }

}
