/*
 * Read-only settings for rendering an image preview: size, crop strategy, GIF handling and
 * acceptable output media types.
 */
package de.braretix.drive.business.preview;

import javax.annotation.Nonnull;

import org.springframework.http.MediaType;

public interface ImagePreviewOptions
{
	@Nonnull
	CropStrategy getCropStrategy();

	int getHeight();

	int getWidth();

	boolean isStaticGif();

	@Nonnull
	MediaType[] getSupportedMediaTypes();
}
