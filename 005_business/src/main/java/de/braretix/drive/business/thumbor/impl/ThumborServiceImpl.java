package de.braretix.drive.business.thumbor.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.business.thumbor.util.ThumborURLBuilder;
import de.braretix.drive.common.file.model.FilePreviewByteSource;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Scales images through Thumbor. It falls back to the unscaled original when Thumbor is marked
 * unavailable or when the scaled fetch throws IOException, so callers may get an image larger than
 * the requested size.
 */
@Service
@ParametersAreNonnullByDefault
public class ThumborServiceImpl implements ThumborService
{
    private final String _thumborHostname;
    private final int _thumborPort;
    private final ThumborHealthCheck _thumborHealthCheck;

    @Autowired
    public ThumborServiceImpl(@Value("${just-thumbor.host:localhost}") final String thumborHostname,
                              @Value("${just-thumbor.port:8888}") final int thumborPort,
                              final ThumborHealthCheck thumborHealthCheck)
    {
        _thumborHostname = thumborHostname;
        _thumborPort = thumborPort;
        _thumborHealthCheck = thumborHealthCheck;
    }

    /**
     * @param mimeType       The mime-type of the image.
     * @param fileStorageUrl The url where to get hold of the original image.
     * @param width          The width to scale the image to.
     * @param height         The height to scale the image to.
     * @return a byte source of the scaled image, or of the original image if Thumbor is not available.
     * @throws UnsupportedOperationException if the provided MIME-type is not a supported image content type.
     * @throws IOException                   in case the source image could not be read.
     */
    @Nonnull
    @Override
    public FilePreviewByteSource getImage(final String mimeType, final String fileStorageUrl, final int width, final int height) throws UnsupportedOperationException, IOException
    {
        // The mime check runs before the availability check, so unsupported types throw even when
        // Thumbor is down.
        throwExceptionWhenThumbnailUnavailable(mimeType);

        if (!_thumborHealthCheck.isAvailable())
        {
            return originalImage(fileStorageUrl, mimeType);
        }

        final ThumborURLBuilder thumborUrlBuilder = getThumborUrlBuilder(fileStorageUrl, mimeType);
        // Unlike getThumbnail, the image is fitted into the width x height box rather than
        // smart-cropped.
        thumborUrlBuilder.withWidth(width).withHeight(height).withFitIn(true);
        try
        {
            return getFilePreviewByteSource(thumborUrlBuilder.build(), mimeType);
        }
        catch (final IOException e)
        {
            // An IOException from fetching the original itself propagates to the caller.
            return originalImage(fileStorageUrl, mimeType);
        }
    }

    /**
     * @param mimeType       The mime-type of the image.
     * @param url            The url where to get hold of the original image.
     * @param width          The width of rectangle within which to scale the image to.
     * @param height         The height of rectangle within which to scale the image to.
     * @return a byte source of the scaled image, or of the original image if Thumbor is not available.
     * @throws UnsupportedOperationException if the provided MIME-type is not a supported image content type.
     * @throws IOException                   in case the source image could not be read.
     */
    @Override
    public FilePreviewByteSource getThumbnail(final String mimeType, final String url, final int width, final int height) throws IOException
    {
        throwExceptionWhenThumbnailUnavailable(mimeType);

        if (!_thumborHealthCheck.isAvailable())
        {
            return originalImage(url, mimeType);
        }

        // Thumbnails fill the box using smart cropping, and GIFs are converted to a static image.
        final URL thumborServiceUrl = getThumborUrlBuilder(url, mimeType).withWidth(width).withHeight(height).withFitIn(false).withSmart(true).convertGifToStaticImage(true).build();
        try
        {
            return getFilePreviewByteSource(thumborServiceUrl, mimeType);
        }
        catch (final IOException e)
        {
            return originalImage(url, mimeType);
        }
    }

    /**
     * Package-private so tests can replace the network fetch. For an invalid fileStorageUrl, new
     * URL throws MalformedURLException, which is an IOException.
     */
    @Nonnull
    @VisibleForTesting
    FilePreviewByteSource originalImage(String fileStorageUrl, String contentType) throws IOException
    {
        return FilePreviewByteSource.fromURL(new URL(fileStorageUrl), contentType);
    }

    private void throwExceptionWhenThumbnailUnavailable(String contentType)
    {
        if (!isContentTypeSupported(contentType))
        {
            throw new UnsupportedOperationException("The given mime-type " + contentType + " is not supported.");
        }
    }

    @Nonnull
    @VisibleForTesting
    FilePreviewByteSource getFilePreviewByteSource(final URL thumborServiceUrl, final String contentType) throws IOException
    {
        return FilePreviewByteSource.fromURL(thumborServiceUrl, contentType);
    }

    @Nonnull
    private ThumborURLBuilder getThumborUrlBuilder(final String imageURL, final String mimeType)
    {
        return new ThumborURLBuilder(_thumborHostname, _thumborPort, imageURL, mimeType);
    }

    @Override
    public boolean isContentTypeSupported(final String contentType)
    {
        // Strip parameters and lower-case the mime type before looking it up
        String contentTypeNormalized = normalizeContentType(contentType);
        // Non-image types throw here and do not return false.
        // throwExceptionWhenThumbnailUnavailable therefore reports them with this message, not its
        // own.
        final boolean isImage = contentTypeNormalized.startsWith("image/");
        if (!isImage)
        {
            throw new UnsupportedOperationException("Unsupported non image content-type " + contentType);
        }
        return SUPPORTED_IMAGE_TYPES.contains(contentTypeNormalized);
    }

    @Nonnull
    private static String normalizeContentType(final String contentType)
    {
        // Drops parameters and lower-cases, e.g. "image/PNG; charset=x" becomes "image/png". A ';'
        // at index 0 is not treated as a separator.
        int semi = contentType.indexOf(";");
        return semi > 0 ? contentType.substring(0, semi).toLowerCase(Locale.ENGLISH) : contentType.toLowerCase(Locale.ENGLISH);

    }
}
