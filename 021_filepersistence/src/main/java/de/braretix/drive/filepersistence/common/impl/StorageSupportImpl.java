/*
 * Maps a base path and a file name onto the storage layout and hands the actual I/O to the
 * StorageConnector. New files get a name of 32 uppercase hex digits drawn from two SecureRandom
 * longs, plus a sanitized extension. They are placed two directory levels deep, using the first
 * six characters of that name. load, getUrl and delete rebuild the same directory from the given
 * name, so a file is found only under the base path it was stored with.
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

/** Implementation of {@link StorageSupport}. */
@Service
public class StorageSupportImpl implements StorageSupport {

    /**
     * formatstring to convert a long to a string. we use hexadecimal format leading zeros are added.
     */
    private static final String LONG_TO_HEX_FORMAT = "%016X";

    /** number of filename characters used for each of the two subdirectory levels. */
    private static final int SUBDIR_LENGTH = 3;

    /** seperator use in paths. */
    private static final char SEPERATOR = '/';

    /**
     * Two nextLong calls give the 128 random bits behind each generated name.
     */
    private final SecureRandom _random = new SecureRandom();

    private final StorageConnector _storageConnector;

    /**
     * DI constructor.
     *
     * @param storageConnector storageConnector
     */
    @Autowired
    public StorageSupportImpl(final StorageConnector storageConnector) {
        _storageConnector = storageConnector;
    }

    @Override
    public ByteSource load(final BasePath path, final String filename) {
        // The directory comes from the raw name, while the appended name is escaped as a path
        // segment, because the result becomes a request URI.
        return _storageConnector.load(getPath(path, filename) + escapeForPath(filename));
    }

    @Override
    public String getUrl(final BasePath path, final String filename) {
        // Unlike load, this asks the connector for the directory URL only and appends the escaped
        // name afterwards.
        return _storageConnector.getUrl(getPath(path, filename)) + escapeForPath(filename);
    }

    private static String escapeForParameter(final String filename) {
        return UrlEscapers.urlFormParameterEscaper().escape(filename);
    }

    private static String escapeForPath(final String filename) {
        return UrlEscapers.urlPathSegmentEscaper().escape(filename);
    }

    @VisibleForTesting
    static String getPath(final BasePath basepath, final String filename) {
        // Names shorter than six characters are rejected because the second level needs characters
        // 3 to 5; generated names always have at least 32.
        if (filename.length() < 6) {
            throw new FilePersistenceException("filename " + filename + " is too short!");
        }
        // Example: base path docs with filename 0123456789ABCDEF0123456789ABCDEF.pdf gives
        // docs/012/345/, with the trailing slash ready for the name to be appended.
        return new StringBuilder(basepath.getPath()).append(SEPERATOR)
                                                    .append(filename, 0, SUBDIR_LENGTH)
                                                    .append(SEPERATOR)
                                                    .append(filename, SUBDIR_LENGTH, SUBDIR_LENGTH * 2)
                                                    .append(SEPERATOR)
                                                    .toString();
    }

    @Override
    public String store(final BasePath path, final String extension, final ByteSource source) {
        final String filename = generateFilename(extension);
        // The directory and the unescaped name go to the connector separately; the name is
        // returned so that callers can find the file again.
        _storageConnector.store(getPath(path, filename), filename, source);
        return filename;
    }

    @Override
    public String moveExistingFile(final BasePath path, final String extension, final String currentPath) {
        final String filename = generateFilename(extension);
        // The destination is directory plus name in one path, and the current path is passed
        // through unchanged.
        _storageConnector.move(currentPath, getPath(path, filename) + filename);
        return filename;
    }

    private String generateFilename(final String extension) {
        return generateFilename(_random.nextLong(), _random.nextLong(), extension);
    }

    /**
     * %016X pads to 16 digits and prints a negative long as its unsigned two's-complement value,
     * so every result has 32 hex digits before any extension. Example: higher 255, lower -1 and an
     * empty extension give 00000000000000FF followed by FFFFFFFFFFFFFFFF.
     */
    @VisibleForTesting
    static String generateFilename(final long higher, final long lower, final String extension) {
        final StringBuilder result = new StringBuilder()
                                                         .append(String.format(LONG_TO_HEX_FORMAT, Long.valueOf(higher)))
                                                         .append(String.format(LONG_TO_HEX_FORMAT, Long.valueOf(lower)));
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
    public void delete(final BasePath path, final String filename) {
        // Here the name is escaped as a form parameter, because it is sent as the filename field
        // of the multipart request.
        _storageConnector.delete(getPath(path, filename), escapeForParameter(filename));
    }

    @Override
    public boolean isAvailable() {
        try {
            // Any runtime exception from the connector, including connection failures that its own
            // check lets through, reports the service as unavailable instead of propagating.
            return _storageConnector.isAvailable();
        } catch (final RuntimeException e) {
            return false;
        }
    }
}
