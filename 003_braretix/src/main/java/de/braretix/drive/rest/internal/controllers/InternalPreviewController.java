/*
 * Hidden internal endpoints render a document's image preview as PNG at fixed bounds for an
 * application icon and a login icon. Both build preview options the same way, with the aspect
 * ratio kept, and differ only in their bounds, 512 and 512 against 330 and 70. Each fetches the
 * image through FilePreviewService and hands it to FilePreviewController.wrapResource, which
 * builds the HTTP response.
 */
package de.braretix.drive.rest.internal.controllers;

import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.preview.CropStrategy;
import de.braretix.drive.business.preview.ImagePreviewOptionsImpl;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.rest.controllers.FilePreviewController;

import io.micrometer.observation.annotation.Observed;
import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@RestController
@RequestMapping(value = "/internal/previews", produces = "application/json")
@Observed
public class InternalPreviewController {

  /**
   * Same path as the class-level request mapping.
   */
  static final String API_MAPPING = "/internal/previews";

  private final FilePreviewService _filePreviewService;

  public InternalPreviewController(FilePreviewService filePreviewService) {
    _filePreviewService = filePreviewService;
  }

  @Hidden
  @RequestMapping(value = "/previewImage/{documentId}/appIcon", method = RequestMethod.GET)
  public ResponseEntity<Resource> appIconImage(@PathVariable DocumentId documentId) throws IOException {
    // Bounds of 512 and 512 with the aspect ratio kept; PNG is the only media type listed as
    // supported for the output.
    ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.withStaticGifSupport(512, 512)
            .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
            .supportedMediaTypes(MediaType.IMAGE_PNG)
            .build();
    FilePreviewByteSource preview = _filePreviewService.getImage(documentId, previewOptions);
    return FilePreviewController.wrapResource(preview);
  }

  @Hidden
  @RequestMapping(value = "/previewImage/{documentId}/loginIcon", method = RequestMethod.GET)
  public ResponseEntity<Resource> loginIcon(@PathVariable DocumentId documentId) throws IOException {
    // Same setup as the application icon, but with bounds of 330 and 70.
    ImagePreviewOptionsImpl previewOptions = ImagePreviewOptionsImpl.Builder.withStaticGifSupport(330, 70)
            .cropStrategy(CropStrategy.KEEP_ASPECT_RATIO)
            .supportedMediaTypes(MediaType.IMAGE_PNG)
            .build();
    FilePreviewByteSource preview = _filePreviewService.getImage(documentId, previewOptions);
    return FilePreviewController.wrapResource(preview);
  }
}
