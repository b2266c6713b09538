package de.braretix.drive.business.preview;

/**
 * Strategies how to crop the original raw image. For most use cases, use
 * {@link CropStrategy#KEEP_ASPECT_RATIO}. Useful for avatars or background images.
 * 
 */
public enum CropStrategy {

    /**
     * Image is scaled up or down, but will keep its aspect ratio. Useful for lists of image results where an image embraces the
     * whole available space but keeps aspect ratio.
     */
    KEEP_ASPECT_RATIO,

    /**
     * Image will be cropped to specified width and height.
     */
    EXACT_DIMENSIONS;

}
