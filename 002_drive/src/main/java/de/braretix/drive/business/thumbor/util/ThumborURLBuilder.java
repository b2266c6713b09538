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

/**
 * Builder for the request URL that the Thumbor "photo" service requires for returning the image.
 *
 * <p>This builder offers a clear way to compose the URL in the correct structure.
 *
 * <p>The following example explains the structure:
 *
 * <pre>
 * &lt;PROTOCOL&gt;://&lt;thumbor-host&gt;:&lt;port&gt;/trim/fit-in/-300x-400/smart/filters:grayscale():watermark(http://server.example/img.jpeg,10,-10,50)/http://another-server.example/image.jpg
 *
 *        |EXTRA_PATHS     |META_DATA| |----FILTERS-----------------------------------------------| |IMAGE_URL
 * |------------------------------------------------------------------------------------------------------------------------|
 * </pre>
 */
public class ThumborURLBuilder {

  private static final String INVALID_THUMBOR_URL_MESSAGE =
      "The generated Thumbor URL is not a valid URL.";
  private static final String URI_ENCODING = "UTF-8";
  /**
   * Host name that replaces localhost in image URLs passed to Thumbor.
   */
  private static final String DOCKER_HOST = "dockerhost";
  private static final ImmutableSet<String> LOCALHOST_NAMES =
      ImmutableSet.of("localhost", "127.0.0.1");
  /**
   * Blur radii above this are clamped down, not rejected.
   */
  private static final int MAXIMUM_RADIUS_FOR_GAUSSIAN_BLUR = 150;
  private static final int MAXIMUM_QUALITY_PERCENTAGE = 100;
  /** The host of Thumbor. */
  private final String _thumborHostname;

  private final int _port;

  /** The URL of the image. When "localhost" is used as its host this needs to be replaced. */
  private final String _imageURL;

  /** Mime type of the image with which the URL shall be created. */
  private final String _mimeType;

  private int _width = 0;
  private int _height = 0;
  private boolean _trim = false;
  private boolean _smart = false;
  private boolean _flipHorizontally = false;
  private boolean _flipVertically = false;
  private boolean _fitIn = false;
  private boolean _gifToStaticImage = false;
  /**
   * Sorted by filter name, so filters are always emitted in alphabetical order whatever order they
   * were added in. Adding the same name again replaces its parameters.
   */
  private final SortedMap<String, ImmutableList<String>> _filtersAndParams = new TreeMap<>();

  /**
   * Creates a builder targeting the given Thumbor host.
   *
   * @param thumborHostname hostname of the Thumbor instance (e.g. localhost).
   * @param port port of the Thumbor instance.
   * @param imageUrl URL of the image to process.
   * @param mimeType mime type of the image.
   */
  public ThumborURLBuilder(
      final String thumborHostname, final int port, final String imageUrl, final String mimeType) {
    _thumborHostname = thumborHostname;
    _port = port;
    _imageURL = imageUrl;
    _mimeType = mimeType;
  }

  /**
   * The image path can not contain "localhost" since this will have no meaning for the Thumbor
   * process within a Docker container.
   *
   * <p>This will convert localhost urls to the that of the docker host. When not hosted within
   * Docker, this is a problem!
   *
   * <p>This works because a docker container can connect to services running on the host itself by
   * connecting to this extra dns entry.
   */
  private static URL rewriteLocalhostToDockerHostIP(final String rawUrl) {
    try {
      final var url = new URL(rawUrl);
      // Lowercased with a fixed locale so that the comparison does not depend on the JVM default
      // locale. Only these two exact names are rewritten; other loopback forms pass unchanged.
      if (!LOCALHOST_NAMES.contains(url.getHost().toLowerCase(Locale.ENGLISH))) {
        return url;
      }

      // Keeps protocol, port and path with query; user info and fragment are not carried over. A
      // port of -1 stays -1, so the default port still applies.
      return new URL(url.getProtocol(), DOCKER_HOST, url.getPort(), url.getFile());
    } catch (final MalformedURLException e) {
      throw new IllegalStateException(
          "Unexpected error while rewriting URL host from localhost to docker host IP.", e);
    }
  }

  /**
   * The width in pixel of the resulting image.
   *
   * @param width width of the resulting image in pixel.
   * @return this builder object.
   */
  public ThumborURLBuilder withWidth(final int width) {
    if (width < 0) {
      throw new IllegalArgumentException("Width has to be >= 0");
    }
    _width = width;
    return this;
  }

  /**
   * The height in pixel of the resulting image.
   *
   * @param height height of the resulting image in pixel.
   * @return this builder object.
   */
  public ThumborURLBuilder withHeight(final int height) {
    if (height < 0) {
      throw new IllegalArgumentException("Height has to be >= 0");
    }
    _height = height;
    return this;
  }

  /**
   * Removes surrounding blackspace of the image.
   *
   * @param trim else will not trim.
   * @return this builder object.
   */
  public ThumborURLBuilder withTrim(final boolean trim) {
    _trim = trim;
    return this;
  }

  /**
   * Gif images a rendered as still images, the cover/first frame of the gif is used.
   *
   * @param gifToStaticImage else no change to gif encoding.
   * @return this builder object.
   */
  public ThumborURLBuilder convertGifToStaticImage(final boolean gifToStaticImage) {
    _gifToStaticImage = gifToStaticImage;
    return this;
  }

  /**
   * Uses intelligent methods to smartly crop, and resize ("thumbnail") the image.
   *
   * @param smart else it will not be smart!
   * @return this builder object.
   */
  public ThumborURLBuilder withSmart(final boolean smart) {
    _smart = smart;
    return this;
  }

  /**
   * The image mode. fit means it will fit the image without cropping, necessarily, and it won't
   * make the image bigger than the original.
   *
   * @param fitIn else it will use fill options
   * @return this builder object.
   */
  public ThumborURLBuilder withFitIn(final boolean fitIn) {
    _fitIn = fitIn;
    return this;
  }

  /**
   * Flips the image horizontally (i.e. left-to-right).
   *
   * @param flipHorizontally else no change.
   * @return this builder object.
   */
  public ThumborURLBuilder withFlipHorizontally(final boolean flipHorizontally) {
    _flipHorizontally = flipHorizontally;
    return this;
  }

  /**
   * Flips the image vertically (i.e. top-to-bottom).
   *
   * @param flipVertically else no change.
   * @return this builder object.
   */
  public ThumborURLBuilder withFlipVertically(final boolean flipVertically) {
    _flipVertically = flipVertically;
    return this;
  }

  /**
   * Cut a gif out and extract its first cover frame.
   *
   * @return this builder object.
   */
  public ThumborURLBuilder withExtractCoverFilter() {
    addFilter("extract_cover");
    return this;
  }

  /**
   * The grayscale filter will convert all colors on the image to grayscale.
   *
   * @return this builder object.
   */
  public ThumborURLBuilder withGrayscaleFilter() {
    addFilter("grayscale");
    return this;
  }

  /**
   * Blurs the image with the given radius.
   *
   * @param radius of the blur. Clamped to 0..150; a radius of 0 applies no blur.
   * @return this builder object.
   */
  public ThumborURLBuilder withBlurFilter(final int radius) {
    // Clamps instead of throwing: -5 becomes 0 and adds no filter, and 200 becomes 150, giving
    // "blur(150)".
    final var normalizedRadius =
        Math.max(0, Math.min(radius, MAXIMUM_RADIUS_FOR_GAUSSIAN_BLUR));

    if (normalizedRadius == 0) {
      return this;
    }

    addFilter("blur", String.valueOf(normalizedRadius));

    return this;
  }

  /**
   * Define the quality of the returned image will manipulate the jpg (e.g. quality:10).
   *
   * @param amount amount of quality
   * @return this builder object.
   */
  public ThumborURLBuilder withQualityFilter(final int amount) {
    // Unlike blur, an out-of-range quality throws; both 0 and 100 are accepted.
    if (amount < 0 || amount > MAXIMUM_QUALITY_PERCENTAGE) {
      throw new IllegalArgumentException(
          "Amount of quality filter has to be between 0 and 100");
    }

    addFilter("quality", String.valueOf(amount));
    return this;
  }

  /**
   * Filter with specific name and parameters.
   *
   * @param filtername name of the filter.
   * @param filterParams parameters of the filter.
   */
  private void addFilter(final String filtername, final String... filterParams) {
    // Parameters are copied, so later changes to the caller's array do not affect the URL.
    _filtersAndParams.put(filtername, ImmutableList.copyOf(filterParams));
  }

  private void conditionalAppend(
      final StringBuilder destination, final boolean condition, final String value) {
    if (condition) {
      destination.append(value);
    }
  }

  private static String encodeUrl(final String url) {
    try {
      // Form encoding: spaces become '+', and characters such as ':' or ',' inside a parameter are
      // percent-encoded so they cannot break the filter syntax.
      return URLEncoder.encode(url, URI_ENCODING);
    } catch (final UnsupportedEncodingException e) {
      throw new IllegalStateException(URI_ENCODING + " encoding is not supported", e);
    }
  }

  /** Append all registered filters for the current ThumborURL format. */
  private void appendFilters(final StringBuilder destination) {
    // With no filters the whole segment, including its trailing slash, is left out.
    final var hasFilters = _filtersAndParams.size() > 0;
    if (hasFilters) {
      destination.append("filters");
    }

    // Each filter becomes ":name(p1,p2)"; a filter without parameters gives "name()". For example,
    // extract_cover plus blur 5 gives "filters:blur(5):extract_cover()/".
    for (final Map.Entry<String, ImmutableList<String>> filterAndParems : _filtersAndParams.entrySet()) {
      destination
          .append(":")
          .append(encodeUrl(filterAndParems.getKey()))
          .append("(")
          .append(Joiner.on(",").join(filterAndParems.getValue().stream().map(ThumborURLBuilder::encodeUrl).collect(Collectors.toList())))
          .append(")");
    }

    if (hasFilters) {
      destination.append("/");
    }
  }

  /**
   * Formats the existing parameters into a valid Thumbor request url.
   *
   * @return the full formatted url
   */
  public URL build() {
    // do nothing if no static gif conversion is wished for and the loaded image is gif
    if (!_gifToStaticImage && (MediaType.GIF.toString()).equals(_mimeType)) {
      // A GIF without static conversion skips Thumbor: the unchanged image URL is returned,
      // without the localhost rewrite. The mime type must equal "image/gif" exactly, with no
      // parameters.
      try {
        return new URL(_imageURL);
      } catch (final MalformedURLException e) {
        throw new IllegalStateException("Unexpected error while parsing image URL.", e);
      }
    }

    final var urlString = new StringBuilder("https://");
    urlString.append(_thumborHostname).append(":").append(_port).append("/");

    // render gifs as a static image of their first frame
    if (_gifToStaticImage && MediaType.GIF.toString().equals(_mimeType)) {
      // This changes the builder's own filters, but the map replaces the entry, so calling build
      // twice still yields the same URL.
      withExtractCoverFilter();
    }
    // Segment order is fixed: trim, fit-in, size, smart, filters, then the image URL. Changing it
    // changes the meaning Thumbor gives to each segment.
    conditionalAppend(urlString, _trim, "trim/");
    conditionalAppend(urlString, _fitIn, "fit-in/");
    // A leading "-" on the width flips horizontally and one on the height flips vertically. For
    // example, both flips with 300x400 give "-300x-400/". An unset size is written as 0.
    conditionalAppend(urlString, _flipHorizontally, "-");
    urlString.append(_width).append("x");
    conditionalAppend(urlString, _flipVertically, "-");
    urlString.append(_height).append("/");

    conditionalAppend(urlString, _smart, "smart/");

    appendFilters(urlString);

    urlString.append(rewriteLocalhostToDockerHostIP(_imageURL).toString());

    try {
      return new URL(urlString.toString());
    } catch (final MalformedURLException e) {
      throw new IllegalArgumentException(INVALID_THUMBOR_URL_MESSAGE, e);
    }
  }
}
