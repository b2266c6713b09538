/*
 * Maps a logical base path and a stored file name onto storage-server paths, and every operation
 * delegates to the StorageConnector. A new file gets a random name of 32 hex digits plus a
 * sanitized extension. Each file sits two directory levels deep, in directories named by the first
 * three and the next three characters of its name. store and moveExistingFile return the generated
 * name, which callers need later to load, address or delete the file.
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

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The implementation of the support.
 */
@Service
@ParametersAreNonnullByDefault
public class StorageSupportImpl implements StorageSupport {

  /**
   * Each long becomes exactly 16 upper-case hex digits, zero-padded; negative values print in
   * two's complement, so the width never changes.
   */
  private final static String LONG_TO_HEX_FORMAT = "%016X";
  /**
   * Two directory levels of three characters each, so names shorter than six characters are
   * rejected by getPath.
   */
  private final static int SUBDIR_LENGTH = 3;
  private final static char SEPERATOR = '/';

  private final SecureRandom _random = new SecureRandom();

  private final StorageConnector _storageConnector;

  @Autowired
  public StorageSupportImpl(final StorageConnector storageConnector) {
    _storageConnector = storageConnector;
  }

  @Override
  @Nonnull
  public ByteSource load(final BasePath path, final String filename) {
    // Only the final name segment is path-escaped; the directory segments reuse the raw
    // characters, which are plain hex for generated names.
    return _storageConnector.load(getPath(path, filename) + escapeForPath(filename));
  }

  @Override
  @Nonnull
  public String getUrl(final BasePath path, final String filename) {
    // The connector builds the URL of the directory, and the escaped name is appended afterwards.
    return _storageConnector.getUrl(getPath(path, filename)) + escapeForPath(filename);
  }

  @Nonnull
  private static String escapeForParameter(final String filename) {
    return UrlEscapers.urlFormParameterEscaper().escape(filename);
  }

  @Nonnull
  private static String escapeForPath(final String filename) {
    return UrlEscapers.urlPathSegmentEscaper().escape(filename);
  }

  @Nonnull
  @VisibleForTesting
  static String getPath(final BasePath basepath, final String filename) {
    // Example: base "img" and name "ABCDEF0123.png" give "img/ABC/DEF/"; the name itself is not
    // appended here.
    if (filename.length() < 2 * SUBDIR_LENGTH) {
      throw new FilePersistenceException("filename " + filename + " is too short!");
    }
    return new StringBuilder(basepath.getPath())
        .append(SEPERATOR)
        .append(filename, 0, SUBDIR_LENGTH)
        .append(SEPERATOR)
        .append(filename, SUBDIR_LENGTH, 2 * SUBDIR_LENGTH)
        .append(SEPERATOR)
        .toString();
  }

  @Override
  @Nonnull
  public String store(
      final BasePath path,
      final String extension,
      final ByteSource source) {
    final String filename = generateFilename(extension);
    // The connector receives the directory and the unescaped name as separate arguments.
    _storageConnector.store(getPath(path, filename), filename, source);
    return filename;
  }

  @Override
  @Nonnull
  public String moveExistingFile(final BasePath path, final String extension, String movePath) {
    final String filename = generateFilename(extension);
    // Unlike store, the move destination is the full path including the name; movePath is passed
    // through unchanged.
    _storageConnector.move(movePath, getPath(path, filename) + filename);
    return filename;
  }

  @Nonnull
  private String generateFilename(final String extension) {
    return generateFilename(_random.nextLong(), _random.nextLong(), extension);
  }

  @Nonnull
  @VisibleForTesting
  static String generateFilename(final long higher, final long lower, final String extension) {
    final StringBuilder result =
        new StringBuilder()
            .append(String.format(LONG_TO_HEX_FORMAT, higher))
            .append(String.format(LONG_TO_HEX_FORMAT, lower));
    // A null or empty extension yields a bare 32-digit name; e.g. higher 1 and lower 255 give
    // "0000000000000001" followed by "00000000000000FF".
    if (!Strings.isNullOrEmpty(extension)) {
      result.append(".").append(sanitizeFileExtensionForUseInStorageId(extension));
    }
    return result.toString();
  }

  @Nonnull
  private static String sanitizeFileExtensionForUseInStorageId(final String input) {
    return FileExtensionSanitizer.stripNonAlphanumericContent(input);
  }

  @Override
  public void delete(final BasePath path, final String filename) {
    // Delete uses form-parameter escaping for the name, for example a space becomes "+", unlike
    // the path escaping used by load and getUrl.
    _storageConnector.delete(getPath(path, filename), escapeForParameter(filename));
  }

  @Override
  public boolean isAvailable() {
    // Any runtime exception from the connector is reported as unavailable instead of propagating.
    try {
      return _storageConnector.isAvailable();
    } catch (final RuntimeException e) {
      return false;
    }
  }
}
