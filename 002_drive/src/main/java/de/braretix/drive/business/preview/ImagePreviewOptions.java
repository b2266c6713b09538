package de.braretix.drive.business.preview;

import org.springframework.http.MediaType;

/**
 * Defines options for a previewed image of supported types
 * 
 */
public interface ImagePreviewOptions {

    /**
     * @return which {@link CropStrategy} shall be used, defaults to {@link CropStrategy#KEEP_ASPECT_RATIO}
     */
    CropStrategy getCropStrategy();

    /**
     * @return height in pixels
     */
    int getHeight();

    /**
     * @return width in pixels
     */
    int getWidth();

    /**
     * @return flag whether static gifs shall be returned
     */
    boolean isStaticGif();

    /**
     * @return amount of blur to be applied (0 for no blur at all) in % (10 = image is blurry)
     */
    int getBlur();

    /**
     * @return set of supported types which result in a generated preview. e.g. if this is set to PNG and JPEG, and the user
     *         displays a preview of a downloadable e.g. video, no preview image will be generated.
     */
    MediaType[] getSupportedMediaTypes();

}
