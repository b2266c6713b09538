package de.braretix.drive.business.thumbor.util;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ThumborURLBuilder {

	private static final String INVALID_THUMBOR_URL_MESSAGE = "The generated Thumbor URL is not a valid URL.";

	private static final String URI_ENCODING = "UTF-8";

	private static final String DOCKER_HOST = "dockerhost";

	private static final ImmutableSet<String> LOCALHOST_NAMES = ImmutableSet.of("localhost", "127.0.0.1");

	private static final int MAXIMUM_RADIUS_FOR_GAUSSIAN_BLUR = 150;

	private static final int MAXIMUM_QUALITY_PERCENTAGE = 100;

	private final String _thumborHostname;

	private final int _port;

	private final String _imageURL;

	private final String _mimeType;

	/**
	 * A width or height of zero is written as 0 in the size segment, e.g. withWidth(300) alone
	 * gives 300x0.
	 */
	private int _width = 0;

	private int _height = 0;

	private boolean _trim = false;

	private boolean _smart = false;

	private boolean _flipHorizontally = false;

	private boolean _flipVertically = false;

	private boolean _fitIn = false;

	private boolean _gifToStaticImage = false;

	/**
	 * Keyed by filter name in natural order; adding the same filter again replaces its parameter
	 * list.
	 */
	private final SortedMap<String, ImmutableList<String>> _filtersAndParams = new TreeMap<>();

	public ThumborURLBuilder(final String thumborHostname, final int port, final String imageURL,
			final String mimeType) {
		_thumborHostname = thumborHostname;
		_port = port;
		_imageURL = imageURL;
		_mimeType = mimeType;
	}

	/**
	 * Rewrites a local host ("localhost" or "127.0.0.1") in a given URL string to the Docker host.
	 */
	@Nonnull
	private static URL rewriteLocalhostToDockerHostIP(final String rawUrl) {
		try {
			final URL url = new URL(rawUrl);
			if (!LOCALHOST_NAMES.contains(url.getHost()
				.toLowerCase(
					Locale.ENGLISH))) {
				// url has already the correct host
				return url;
			}
			// Keeps the protocol, the port and getFile (path plus query) and swaps only the host.
			// A URL without an explicit port keeps -1, so the rebuilt URL also has none.
			return new URL(url.getProtocol(), DOCKER_HOST, url.getPort(), url.getFile());
		} catch (final MalformedURLException e) {
			// An unparsable image URL surfaces here as IllegalStateException.
			throw new IllegalStateException(
				"Unexpected error while rewriting URL host from localhost to docker host IP.", e);
		}
	}

	@Nonnull
	public ThumborURLBuilder withWidth(final int width) {
		if (width < 0) {
			throw new IllegalArgumentException("Width has to be >= 0");
		}
		_width = width;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withHeight(final int height) {
		if (height < 0) {
			throw new IllegalArgumentException("Height has to be >= 0");
		}
		_height = height;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withTrim(final boolean trim) {
		_trim = trim;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder convertGifToStaticImage(final boolean gifToStaticImage) {
		_gifToStaticImage = gifToStaticImage;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withSmart(final boolean smart) {
		_smart = smart;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withFitIn(final boolean fitIn) {
		_fitIn = fitIn;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withFlipHorizontally(final boolean flipHorizontally) {
		_flipHorizontally = flipHorizontally;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withFlipVertically(final boolean flipVertically) {
		_flipVertically = flipVertically;
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withExtractCoverFilter() {
		addFilter("extract_cover");
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withGrayscaleFilter() {
		addFilter("grayscale");
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withBlurFilter(int radius) {
		// Radii above 150 are rejected. The radius is written in decimal, e.g. withBlurFilter(10)
		// adds blur(10).
		if (radius > MAXIMUM_RADIUS_FOR_GAUSSIAN_BLUR) {
			throw new IllegalArgumentException(
				"Radius of blur filter has to be <= " + MAXIMUM_RADIUS_FOR_GAUSSIAN_BLUR);
		}
		addFilter("blur", String.valueOf(radius));
		return this;
	}

	@Nonnull
	public ThumborURLBuilder withQualityFilter(int amount) {
		// Accepts 0 through 100 inclusive, e.g. withQualityFilter(85) adds quality(85).
		if (amount < 0 || amount > MAXIMUM_QUALITY_PERCENTAGE) {
			throw new IllegalArgumentException("Amount of quality filter has to be between 0 and "
											   + MAXIMUM_QUALITY_PERCENTAGE);
		}
		addFilter("quality", String.valueOf(amount));
		return this;
	}

	private void addFilter(final String filtername, final String... filterParams) {
		_filtersAndParams.put(filtername, ImmutableList.copyOf(filterParams));
	}

	private void conditionalAppend(final StringBuilder destination, final boolean condition,
			final String value) {
		if (condition) {
			destination.append(value);
		}
	}

	@Nonnull
	private static String encodeUrl(final String url) {
		try {
			// URLEncoder applies form encoding, so a space becomes "+" and parentheses or commas
			// inside a name or parameter become percent escapes, which keeps them from breaking
			// the filter syntax.
			return URLEncoder.encode(url, URI_ENCODING);
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(URI_ENCODING + " encoding is not supported", e);
		}
	}

	private void appendFilters(final StringBuilder destination) {
		boolean hasFilters = _filtersAndParams.size() > 0;
		if (hasFilters) {
			destination.append("filters");
		}
		// Each entry adds ":name(p1,p2)" after the "filters" prefix, e.g. blur with 5 and
		// grayscale give filters:blur(5):grayscale()/.
		for (final Map.Entry<String, ImmutableList<String>> filterAndParems : _filtersAndParams.entrySet()) {
			destination.append(":")
				.append(encodeUrl(filterAndParems.getKey()))
				.append("(")
				.append(Joiner.on(",")
					.join(filterAndParems.getValue()
						.stream()
						.map(ThumborURLBuilder::encodeUrl)
						.collect(Collectors.toList())))
				.append(")");
		}
		if (hasFilters) {
			destination.append("/");
		}
	}

	@Nonnull
	public URL build() {
		// This check runs first, so a GIF not marked for conversion returns the stored URL
		// unchanged, with no localhost rewrite and no resize settings applied.
		if (!_gifToStaticImage && MediaType.GIF.toString()
			.equals(_mimeType)) {
			// a gif image should be streamed directly to the client without a Thumbor preprocessing over it
			try {
				return new URL(_imageURL);
			} catch (final MalformedURLException e) {
				throw new IllegalStateException("Unexpected error while parsing image URL.", e);
			}
		}

		final StringBuilder builder = new StringBuilder("http://").append(_thumborHostname)
			.append(":")
			.append(_port)
			.append("/");
		// reduce gif images to a static image
		if (_gifToStaticImage && MediaType.GIF.toString()
			.equals(_mimeType)) {
			// Writes into the builder's own filter map, and because the map keys are unique,
			// calling build a second time still yields a single extract_cover entry.
			withExtractCoverFilter();
		}
		conditionalAppend(builder, _trim, "trim/");
		conditionalAppend(builder, _fitIn, "fit-in/");
		// A leading "-" before the width or height marks a flip, e.g. both flips with 200 by 100
		// give -200x-100/.
		conditionalAppend(builder, _flipHorizontally, "-");
		builder.append(_width)
			.append("x");
		conditionalAppend(builder, _flipVertically, "-");
		builder.append(_height)
			.append("/");
		conditionalAppend(builder, _smart, "smart/");
		appendFilters(builder);
		builder.append(rewriteLocalhostToDockerHostIP(_imageURL)
						   .toString());

		try {
			return new URL(builder.toString());
		} catch (final MalformedURLException e) {
			// A malformed assembled URL is reported as IllegalArgumentException, unlike the
			// IllegalStateException used on the GIF path.
			throw new IllegalArgumentException(INVALID_THUMBOR_URL_MESSAGE, e);
		}
	}
}
