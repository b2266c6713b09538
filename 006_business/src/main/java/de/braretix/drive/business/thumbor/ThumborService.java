package de.braretix.drive.business.thumbor;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.file.model.FilePreviewByteSource;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters must be non-null. getImage and getThumbnail never return null but may throw
 * IOException.
 */
@ParametersAreNonnullByDefault
public interface ThumborService
{

  /**
   * A 1920 x 1080 image has 2,073,600 pixels, far below the PIXEL_LIMIT of 75,000,000.
   */
  int HD_IMAGE_WIDTH = 1920;

  int HD_IMAGE_HEIGHT = 1080;

  /**
   * Maximum number of pixels of an image to be resized by Thumbor.
   */
  int PIXEL_LIMIT = 75000000;

  /**
   * Five image MIME types. The set is an ImmutableSet, so it cannot change at runtime.
   */
  ImmutableSet<String> SUPPORTED_IMAGE_TYPES = ImmutableSet.of(
      "image/bmp",
      "image/gif",
      "image/jpeg",
      "image/png",
      "image/tiff");

  /**
   * Requests an image from Thumbor.
   * Be sure to check {@link #isContentTypeSupported(String)} before attempting to generate the preview.
   *
   * @param width  of the preview image.
   * @param height of the preview image.
   */
  @Nonnull
  FilePreviewByteSource getImage(String imageUrl, String version, int width, int height)
      throws UnsupportedOperationException, IOException;

  /**
   * Requests a thumbnail from Thumbor.
   *
   * @param width  of the thumbnail.
   * @param height of the thumbnail.
   */
  @Nonnull
  FilePreviewByteSource getThumbnail(String imageUrl, String version, int width, int height)
      throws IOException;

  /**
   * If a file does not have a previewable content type, it won't be able to generate a preview.
   *
   * @param contentType the content type of the file that is to be resized in Thumbor.
   * @return whether or not the contentType is supported by Thumbor.
   */
  boolean isContentTypeSupported(String contentType) throws UnsupportedOperationException;
}
