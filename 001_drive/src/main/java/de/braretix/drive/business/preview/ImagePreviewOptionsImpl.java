/*
 * Immutable preview settings that can only be made through the nested Builder. Width and height
 * are fixed when the builder is created. Crop strategy and media types may be changed before build
 * copies everything into a new instance. The two factory methods differ only in the static-GIF
 * flag.
 */
package de.braretix.drive.business.preview;

import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.util.Arrays;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.MediaType;

@ParametersAreNonnullByDefault
public final class ImagePreviewOptionsImpl extends AbstractImmutableEqualsObject implements ImagePreviewOptions
{
	private final CropStrategy _cropStrategy;
	private final int _width;
	private final int _height;
	private final boolean _staticGif;
	private final Set<MediaType> _supportedMediaTypes;

	/**
	 * Defaults are KEEP_ASPECT_RATIO, no static GIF and an empty set of media types; width and
	 * height are not range-checked.
	 */
	@ParametersAreNonnullByDefault
	public static final class Builder
	{
		private final int _width;
		private final int _height;

		private CropStrategy _cropStrategy;
		private boolean _staticGif;
		private Set<MediaType> _supportedMediaTypes;

		private Builder(final int width, final int height)
		{
			_cropStrategy = CropStrategy.KEEP_ASPECT_RATIO;
			_staticGif = false;
			_supportedMediaTypes = Set.of();
			_width = width;
			_height = height;

		}

		/**
		 * Sets staticGif to true; otherwise identical to gifAsOriginal.
		 */
		@Nonnull
		public static Builder withStaticGifSupport(final int width, final int height)
		{
			final Builder builder = new Builder(width, height);
			builder._staticGif = true;
			return builder;
		}

		@Nonnull
		public static Builder gifAsOriginal(final int width, final int height)
		{
			return new Builder(width, height);
		}

		@Nonnull
		public Builder cropStrategy(final CropStrategy cropStrategy)
		{
			_cropStrategy = cropStrategy;
			return this;
		}

		@Nonnull
		public Builder supportedMediaTypes(final @Nullable MediaType... supported)
		{
			// A null array means any type and becomes {ALL}. Calling with no arguments passes an
			// empty array instead, which gives an empty set, the same as the default.
			if (supported == null)
			{
				_supportedMediaTypes = Set.of(MediaType.ALL);
			}
			else
			{
				// Set.copyOf collapses duplicates and throws NullPointerException if any element
				// is null.
				_supportedMediaTypes = Set.copyOf(Arrays.asList(supported));
			}

			return this;
		}

		@Nonnull
		public ImagePreviewOptionsImpl build()
		{
			return new ImagePreviewOptionsImpl(_width, _height, _cropStrategy, _staticGif, _supportedMediaTypes);
		}
	}

	private ImagePreviewOptionsImpl(final int width, final int height, final CropStrategy cropStrategy, final boolean staticGif, final Set<MediaType> supportedMediaTypes)
	{
		// Only width, height, crop strategy and the GIF flag go to the superclass; the media type
		// set is not passed.
		super(width, height, cropStrategy, staticGif);
		_width = width;
		_height = height;
		_cropStrategy = cropStrategy;
		_staticGif = staticGif;
		_supportedMediaTypes = supportedMediaTypes;
	}

	@Override
	public CropStrategy getCropStrategy()
	{
		return _cropStrategy;
	}

	@Override
	public int getHeight()
	{
		return _height;
	}

	@Override
	public int getWidth()
	{
		return _width;
	}

	@Override
	public boolean isStaticGif()
	{
		return _staticGif;
	}

	@Override
	public MediaType[] getSupportedMediaTypes()
	{
		// A new array is built on each call, so callers cannot change the stored set. Its order
		// follows the set's iteration, which Set.copyOf leaves unspecified.
		return _supportedMediaTypes.toArray(new MediaType[_supportedMediaTypes.size()]);
	}
}
