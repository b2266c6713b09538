package de.braretix.drive.business.thumbor;

import com.google.common.net.MediaType;

import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.common.file.model.FilePreviewByteSource;

import java.io.IOException;
import java.util.Set;

public interface ThumborService {

  int HD_IMAGE_WIDTH = 1920;
  int HD_IMAGE_HEIGHT = 1080;

  /** Defines the maximum number of pixels that may be resized into a thumbnail. */
  int PIXEL_LIMIT = 75_000_000;

  /**
   * Only these types are handed to Thumbor; apply rejects anything else before building a URL.
   */
  Set<MediaType> SUPPORTED_IMAGE_TYPES =
      Set.of(
          MediaType.BMP,
          MediaType.GIF,
          MediaType.JPEG,
          MediaType.PNG,
          MediaType.TIFF,
          MediaType.parse("image/svg+xml"),
          MediaType.WEBP);

  /**
   * Returns true, if the given mime type is a supported image that can be resized.
   *
   * @param mediaType to check support for
   * @return true if the media type is supported
   */
  static boolean isMediaTypeSupported(final MediaType mediaType) {
    // Uses MediaType.is, so a type with extra parameters still matches, because the supported
    // entries carry none.
    return SUPPORTED_IMAGE_TYPES.stream().anyMatch(mediaType::is);
  }

  /**
   * Returns true, if the given mime type is a supported image that can be resized.
   *
   * @param mediaType to check support for
   * @return true if the media type is supported
   */
  static boolean isMediaTypeSupported(final String mediaType) {
    // Malformed strings count as unsupported instead of failing, so callers need not parse first.
    try {
      final var parsed = MediaType.parse(mediaType);
      return isMediaTypeSupported(parsed);
    } catch (final IllegalArgumentException e) {
      return false;
    }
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
  FilePreviewByteSource apply(
      MediaType originalMimeType, String fileStorageUrl, ImagePreviewOptions options)
      throws IOException;
}
