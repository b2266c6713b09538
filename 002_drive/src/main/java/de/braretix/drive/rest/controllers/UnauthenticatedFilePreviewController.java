/*
 * Serves video and image previews under /api/unauthenticated without an AuthorizationContext. The
 * only access input is the token in the path, from which PreviewAccessTokenService extracts a
 * document version id. Both handlers then refuse versions that DocumentService reports as deleted.
 * The video handler fetches the converted video from a URL given by FilePreviewService through a
 * RestClient and relays that response. The image handler renders a scaled image through
 * FilePreviewService and wraps it with FilePreviewController.wrapResource.
 */
package de.braretix.drive.rest.controllers;

import de.braretix.drive.business.common.PreviewAccessTokenService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.preview.CropStrategy;
import de.braretix.drive.business.preview.ImagePreviewOptionsImpl;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.util.ContentDispositionUtil;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;

@RestController
@RequestMapping("/api/unauthenticated")
public class UnauthenticatedFilePreviewController {


  private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
  private final FileService _fileService;
  private final FilePreviewService _previewService;
  private final PreviewAccessTokenService _previewAccessTokenService;
  private final DocumentService _documentService;
  /**
   * Built once in the constructor from the injected builder and reused for every video request.
   */
  private final RestClient _restClient;


  @Autowired
  public UnauthenticatedFilePreviewController(final FilePreviewService previewService,
                                             final FileService fileService,
                                             final PreviewAccessTokenService previewAccessTokenService,
                                             final DocumentService documentService,
                                             final RestClient.Builder restClientBuilder) {
    _previewService = previewService;
    _fileService = fileService;
    _previewAccessTokenService = previewAccessTokenService;
    _documentService = documentService;
    _restClient = restClientBuilder.build();
  }

  @RequestMapping(value = "/previewVideoFile/{jwtEncodedFileVersionId}", method = RequestMethod.GET)
  public ResponseEntity<Resource> previewForVideoFile(@PathVariable final String jwtEncodedFileVersionId) {

    DocumentVersionId fileVersionId = _previewAccessTokenService.extractFileVersionId(jwtEncodedFileVersionId);
    // The deletion check runs before the version lookup, so a deleted version gets the "was
    // deleted" message rather than the generic not-found one.
    checkDocumentNotDeleted(fileVersionId);

    FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
    // A missing version is reported with the same message the image handler uses when rendering
    // fails.
    if (fileVersion == null) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }

    String videoPreviewUrl = _previewService.getConvertedVideoUrl(fileVersion);

    // toEntity returns the remote status, headers and body as this endpoint's response, with the
    // body as a Resource. With the default status handling, retrieve throws on 4xx and 5xx answers
    // from the preview URL instead of relaying them.
    return _restClient.get()
                      .uri(videoPreviewUrl)
                      .header("Content-Disposition",
                              ContentDispositionUtil.getContentDispositionValue(fileVersion.getName()))
                      .retrieve()
                      .toEntity(Resource.class);
  }

  /**
   * Width and height fall back to 1920 and 1080 when absent; the crop strategy keeps the aspect
   * ratio.
   */
  @RequestMapping(value = "/previewImage/{jwtEncodedFileVersionId}", method = RequestMethod.GET)
  public ResponseEntity<Resource> previewImageForVideoFile(@PathVariable final String jwtEncodedFileVersionId,
                                                           @RequestParam(required = false, defaultValue = "1920")
                                          final int width,
                                                           @RequestParam(required = false, defaultValue = "1080")
                                          final int height
  ) {
    // Only IOException is translated to not found here; anything else thrown by token extraction,
    // the deletion check or rendering leaves the handler as it is.
    try {
      DocumentVersionId fileVersion = _previewAccessTokenService.extractFileVersionId(jwtEncodedFileVersionId);
      checkDocumentNotDeleted(fileVersion);

      ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.gifAsOriginal(width, height)
              .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
              .build();
      return FilePreviewController.wrapResource(_previewService.getImage(fileVersion, previewOptions));
    } catch (IOException e) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }
  }

  /**
   * Checks deletion by version id and throws UnknownResourceException naming that version, so
   * deleted and missing versions both surface as the same exception type.
   */
  private void checkDocumentNotDeleted(final DocumentVersionId documentVersion) throws UnknownResourceException {
    boolean deleted = _documentService.isDeleted(documentVersion);
    if (deleted) {
      throw new UnknownResourceException("The document version " + documentVersion + " was deleted.");
    }
  }
}
