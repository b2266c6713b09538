/*
 * Places files in a two-level directory layout under a BasePath and delegates the transfer to the
 * StorageConnector. New files get a random 32-hex-digit name plus an optional sanitised extension.
 * The first three and the next three characters of that name become subdirectories, so getPath
 * must be called with the same filename that ends the final path. Store, move and copy each
 * generate a fresh name and return it for the caller to keep.
 */
package de.braretix.drive.filepersistence.common.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.net.UrlEscapers;

import de.braretix.drive.common.util.FileExtensionSanitizer;
import de.braretix.drive.filepersistence.common.FilePersistenceException;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.filepersistence.common.StorageSupport;
import de.braretix.drive.filepersistence.common.model.BasePath;

import java.security.SecureRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageSupportImpl implements StorageSupport {

  private static final String LONG_TO_HEX_FORMAT = "%016X";
  private static final int SUBDIR_LENGTH = 3;
  private static final char SEPERATOR = '/';
  /**
   * Two nextLong calls per name give 128 random bits.
   */
  private final SecureRandom _random = new SecureRandom();
  private final StorageConnector _storageConnector;

  @Autowired
  public StorageSupportImpl(final StorageConnector storageConnector) {
    _storageConnector = storageConnector;
  }

  @Override
  public ByteSource load(final BasePath path, final String filename) {
    // load escapes the name before the connector builds the URL, while getUrl appends it
    // afterwards; both end in the directory plus the path-escaped name.
    return _storageConnector.load(getPath(path, filename) + escapeForPath(filename));
  }

  @Override
  public String getUrl(final BasePath path, final String filename) {
    return _storageConnector.getUrl(getPath(path, filename)) + escapeForPath(filename);
  }

  /**
   * Used by delete, which sends the name as a form parameter rather than as part of a path.
   */
  private static String escapeForParameter(final String filename) {
    return UrlEscapers.urlFormParameterEscaper().escape(filename);
  }

  private static String escapeForPath(final String filename) {
    return UrlEscapers.urlPathSegmentEscaper().escape(filename);
  }

  @VisibleForTesting
  static String getPath(final BasePath basepath, final String filename) {

    // Both three-character directories need six characters; exactly six is accepted. For base path
    // p and filename 0123456789ABCDEF.pdf the result is p + "/012/345/".
    if (filename.length() < 6) {
      throw new FilePersistenceException("filename " + filename + " is too short!");
    }

    return new StringBuilder(basepath.getPath())
        .append(SEPERATOR)
        .append(filename, 0, SUBDIR_LENGTH)
        .append(SEPERATOR)
        .append(filename, SUBDIR_LENGTH, SUBDIR_LENGTH * 2)
        .append(SEPERATOR) // FileName wird angefügt
        .toString();
  }

  @Override
  public String store(
      final BasePath path, final String extension, final ByteSource inputStream) {

    final String filename = generateFilename(extension);

    _storageConnector.store(getPath(path, filename), filename, inputStream);

    return filename;
  }

  @Override
  public String moveExistingFile(
      final BasePath basePath, final String extension, final String currentPath) {

    final String filename = generateFilename(extension);

    // The current path is used exactly as given; only the destination is derived from the new
    // name.
    _storageConnector.move(currentPath, getPath(basePath, filename) + filename);

    return filename;
  }

  @Override
  public String copyExistingFile(
      final BasePath basePath, final String extension, final String existingFilename) {

    final String filename = generateFilename(extension);

    // The source is located under the same base path as the new file, so copying stays within one
    // BasePath.
    _storageConnector.copy(
        getPath(basePath, existingFilename) + existingFilename,
        getPath(basePath, filename) + filename);

    return filename;
  }

  private String generateFilename(final String extension) {
    final long higher = _random.nextLong();
    final long lower = _random.nextLong();
    return generateFilename(higher, lower, extension);
  }

  @VisibleForTesting
  static String generateFilename(
      final long higher, final long lower, final String extension) {

    // %016X pads each long to 16 uppercase hex digits and prints negatives in two's complement.
    // For example, 255 gives 00000000000000FF and -1 gives FFFFFFFFFFFFFFFF, for 32 characters in
    // total, so generated names always pass getPath's six-character check.
    final StringBuilder result =
        new StringBuilder().append(String.format(LONG_TO_HEX_FORMAT, higher));
    result.append(String.format(LONG_TO_HEX_FORMAT, lower));

    // A null or empty extension adds no dot at all.
    if (!Strings.isNullOrEmpty(extension)) {
      result.append(".").append(sanitizeFileExtensionForUseInStorageId(extension));
    }

    return result.toString();
  }

  private static String sanitizeFileExtensionForUseInStorageId(final String input) {
    return FileExtensionSanitizer.stripNonAlphanumericContent(input);
  }

  @Override
  public void delete(final BasePath basePath, final String filename) {

    // The directory comes from the raw filename, while the filename parameter is form-escaped.
    _storageConnector.delete(getPath(basePath, filename), escapeForParameter(filename));
  }

  @Override
  public boolean isAvailable() {

    try {

      // Runtime exceptions from the connector are reported as unavailable instead of being thrown.
      return _storageConnector.isAvailable();
    } catch (RuntimeException e) {

      return false;
    }
  }
}
