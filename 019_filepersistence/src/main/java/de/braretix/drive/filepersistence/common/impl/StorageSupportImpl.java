/*
 * Maps logical files (a BasePath plus a generated filename) onto storage locations and hands all
 * I/O to the StorageConnector. Stored names are 32 random hex digits plus an optional extension,
 * and getPath derives a two-level directory from the first six characters, so a file's location
 * can be recomputed from its name alone. store and moveExistingFile generate the name, place the
 * file and return the name for the caller to keep; load, getUrl and delete recompute the directory
 * from that name.
 */
package de.braretix.drive.filepersistence.common.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;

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
 * StorageSupport implementation.
 */
@Service
@ParametersAreNonnullByDefault
public class StorageSupportImpl implements StorageSupport {

    /** formatting string to convert a long value to a 16 digit hexadecimal string */
    private static final String LONG_TO_HEX_FORMAT = "%016X";

    /** filewidth used for each level of sub directories */
    private static final int SUBDIR_LENGTH = 3;

    /** path seperator */
    private static final char SEPERATOR = '/';

    private final SecureRandom _random;
    private final StorageConnector _storageConnector;

    @Autowired
    public StorageSupportImpl(StorageConnector storageConnector) {
        this._random = new SecureRandom();
        this._storageConnector = storageConnector;
    }

    @Override
    public ByteSource load(final BasePath basePath, final String filename) {
        // load and moveExistingFile append the filename to the directory themselves, while store
        // and delete pass it separately for the connector to use.
        return this._storageConnector.load(getPath(basePath, filename) + filename);
    }

    @Override
    public String getUrl(BasePath basePath, String filename) {
        // The connector only prefixes the storage URL to the directory; appending the filename
        // afterwards yields the same string as prefixing the full path.
        return this._storageConnector.getUrl(getPath(basePath, filename)) + filename;
    }

    @Nonnull
    @VisibleForTesting
    static String getPath(final BasePath basepath, final String filename) {
        // Each directory level takes three characters, so names shorter than six are rejected;
        // generated names are at least 32 characters long, so only names supplied by callers can
        // fail here.
        if (filename.length() < (SUBDIR_LENGTH * 2)) {
            throw new FilePersistenceException("filename " + filename + " is too short!");
        }

        // Example: base path "img" and filename "0A1B2C3D....png" give "img/0A1/B2C/"; the result
        // always ends with a separator so the filename can be appended directly.
        StringBuilder pathBuilder = new StringBuilder(basepath.getPath());
        pathBuilder.append(SEPERATOR)
                   .append(filename.substring(0, SUBDIR_LENGTH));
        pathBuilder.append(SEPERATOR).append(filename.substring(SUBDIR_LENGTH, (SUBDIR_LENGTH * 2)));
        pathBuilder.append(SEPERATOR);

        return pathBuilder.toString();
    }

    @Override
    public String store(BasePath path, final String extension, final ByteSource source) {
        // The returned name is the caller's only handle to the file and is needed later to load
        // it, delete it or build its URL.
        final String filename = generateFilename(extension);
        this._storageConnector.store(getPath(path, filename), filename, source);

        return filename;
    }

    @Override
    public String moveExistingFile(BasePath path, final String extension, final String currentPath) {
        final String filename = generateFilename(extension);
        // currentPath is passed unchanged as the move source; the destination is the full computed
        // path including the generated name.
        this._storageConnector.move(currentPath, getPath(path, filename) + filename);

        return filename;
    }

    @Nonnull
    private String generateFilename(final String extension) {
        // Two 64-bit values give 128 random bits for the name.
        long number1 = this._random.nextLong();
        long number2 = this._random.nextLong();

        return generateFilename(number1, number2, extension);
    }

    @VisibleForTesting
    @Nonnull
    static String generateFilename(long number1, long number2, String extension) {
        StringBuilder result = new StringBuilder();

        // %016X pads to 16 uppercase hex digits and prints negative longs in two's complement,
        // e.g. 255 becomes 00000000000000FF and -1 becomes FFFFFFFFFFFFFFFF, so the name is 32
        // characters before any extension.
        result.append(String.format(LONG_TO_HEX_FORMAT, number1));
        result.append(String.format(LONG_TO_HEX_FORMAT, number2));

        // A null or empty extension adds no dot, e.g. (1, 2, "") gives
        // 00000000000000010000000000000002.
        if (!Strings.isNullOrEmpty(extension)) {
            result.append(".").append(extension);
        }

        return result.toString();
    }

    @Override
    public void delete(final BasePath basePath, final String filename) {
        this._storageConnector.delete(getPath(basePath, filename), filename);
    }

    @Override
    public boolean isAvailable() {
        // Any RuntimeException from ping, whether a connection error, a non-200 reply or a wrapped
        // failure, becomes false instead of propagating.
        try {
            this._storageConnector.ping();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

}
