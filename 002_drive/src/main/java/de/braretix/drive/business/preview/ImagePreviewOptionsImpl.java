package de.braretix.drive.business.preview;

import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.util.Arrays;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.http.MediaType;

/**
 * Implementation of {@link ImagePreviewOptions}
 * 
 */
public final class ImagePreviewOptionsImpl extends AbstractImmutableEqualsObject implements ImagePreviewOptions {

    private final CropStrategy _cropStrategy;
    private final int _width;
    private final int _height;
    private final int _blur;
    private final boolean _staticGif;
    private final Set<MediaType> _supportedMediaTypes;

    private ImagePreviewOptionsImpl(final int width, final int height, final int blur, final CropStrategy cropStrategy,
            final boolean staticGif, final Set<MediaType> supportedMediaTypes) {
        // Only width, height, crop strategy and the static-gif flag are handed to the equality
        // base; blur and supported media types are not among them.
        super(width, height, cropStrategy, staticGif);
        _width = width;
        _height = height;
        _blur = blur;
        _cropStrategy = cropStrategy;
        _staticGif = staticGif;
        _supportedMediaTypes = supportedMediaTypes;
    }

    @Override
    public CropStrategy getCropStrategy() {
        return _cropStrategy;
    }

    @Override
    public int getHeight() {
        return _height;
    }

    @Override
    public int getWidth() {
        return _width;
    }

    @Override
    public boolean isStaticGif() {
        return _staticGif;
    }

    @Override
    public int getBlur() {
        return _blur;
    }

    @Override
    public MediaType[] getSupportedMediaTypes() {
        // Builds a fresh array on each call, so callers may modify it without affecting this
        // instance. The element order follows the set's iteration order, which is not specified.
        return _supportedMediaTypes.toArray(new MediaType[_supportedMediaTypes.size()]);
    }

    /**
     * Builder pattern for creating instances.
     * 
     */
    public static final class Builder {

        private final int _width;
        private final int _height;
        private int _blur = 0;
        private CropStrategy _cropStrategy = CropStrategy.KEEP_ASPECT_RATIO;
        private boolean _staticGif = false;
        /**
         * An empty set lists no media type at all. That differs from passing null to
         * supportedMediaTypes, which stores ALL.
         */
        private Set<MediaType> _supportedMediaTypes = Set.of();

        /**
         * Width and height are not checked; zero or negative values reach the built options
         * unchanged.
         */
        private Builder(final int width, final int height) {
            _width = width;
            _height = height;
        }

        /**
         * Default for this configuration is to apply an image including static gif support.
         */
        public static Builder withStaticGifSupport(final int width, final int height) {
            Builder builder = new Builder(width, height);
            builder._staticGif = true;
            return builder;
        }

        /**
         * Resulting images keep GIFs as original (no static GIF support) and shall always have dimensions specified.
         * 
         * @param width image width
         * @param height image height
         */
        public static Builder gifAsOriginal(final int width, final int height) {
            return new Builder(width, height);
        }

        public Builder cropStrategy(final CropStrategy cropStrategy) {
            _cropStrategy = cropStrategy;
            return this;
        }

        /**
         * @param blur blur strength in % of image dimensions.
         */
        public Builder withBlur(final @Nullable Integer blur) {
            // Null means no blur. The value is not range-checked, so negative or above-100 values
            // pass through.
            _blur = blur == null ? 0 : blur;
            return this;
        }

        public Builder supportedMediaTypes(final @Nullable MediaType... supported) {
            if (supported == null) {
                // null means every media type is supported, expressed as ALL
                _supportedMediaTypes = Set.of(MediaType.ALL);
            } else {
                // Set.copyOf rejects null elements and drops duplicates; for example, PNG, PNG,
                // JPEG stores two types. Calling with no arguments gives an empty set, not ALL.
                _supportedMediaTypes = Set.copyOf(Arrays.asList(supported));
            }
            return this;
        }

        /**
         * Creates instances of this configuration. After that object creation, no changes are allowed to the configuration
         * anymore.
         */
        public ImagePreviewOptionsImpl build() {
            return new ImagePreviewOptionsImpl(_width, _height, _blur, _cropStrategy, _staticGif, _supportedMediaTypes);
        }

    }

}
