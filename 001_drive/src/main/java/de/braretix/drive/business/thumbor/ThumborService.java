/*
 * Declares the image preview contract together with the fixed set of image media types it accepts.
 * The String overload of isMediaTypeSupported parses its argument and then delegates to the
 * MediaType overload.
 */
package de.braretix.drive.business.thumbor;

import com.google.common.net.MediaType;

import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.common.file.model.FilePreviewByteSource;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ThumborService {
	public static final int HD_IMAGE_WIDTH = 1920;

	public static final int HD_IMAGE_HEIGHT = 1080;

	public static final int PIXEL_LIMIT = 75000000;

	static final Set<MediaType> SUPPORTED_IMAGE_TYPES = Set.of(
		MediaType.BMP, MediaType.GIF, MediaType.JPEG, MediaType.PNG, MediaType.TIFF, MediaType.parse(
		"image/svg+xml"), MediaType.WEBP
																	  );

	static boolean isMediaTypeSupported(final MediaType mediaType) {
		// MediaType.is also matches a type that carries extra parameters, so "image/png; q=1"
		// still counts as PNG, because none of the listed types has parameters of its own.
		return SUPPORTED_IMAGE_TYPES.stream()
			.anyMatch(mediaType::is);
	}

	static boolean isMediaTypeSupported(final String mediaType) {
		try {
			final MediaType parsed = MediaType.parse(mediaType);
			return isMediaTypeSupported(parsed);
		} catch (final IllegalArgumentException e) {
			// An unparsable string counts as unsupported, so the parse error never reaches the
			// caller.
			return false;
		}
	}

	@Nonnull
	FilePreviewByteSource apply(final MediaType mimeType, final String fileStorageURL,
			ImagePreviewOptions options) throws IOException;
}
