/*
 * Pairs file content, given as a Guava ByteSource, with the filename it should be stored under and
 * an optional MIME type; GET_FILENAME extracts the name for use in Guava transforms.
 */
package de.braretix.drive.business.document;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import de.braretix.drive.common.NullPermeableFunction;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Something that maps a file content to a name.
 */
@ParametersAreNonnullByDefault
public class ByteSourceWithFilename {
    public static final Function<ByteSourceWithFilename, String> GET_FILENAME =
            new NullPermeableFunction<ByteSourceWithFilename, String>() {
                @Override
                protected String applySafe(ByteSourceWithFilename input) {
                    return input.getFilename();
                }
            };

    private final ByteSource _byteSource;
    private final String _filename;
    private final Optional<String> _mimeType;

    public ByteSourceWithFilename(ByteSource byteSource, String filename, Optional<String> mimeType) {
        _byteSource = byteSource;
        _filename = filename;
        _mimeType = mimeType;
    }

    @Nonnull
    public ByteSource getByteSource() {
        return _byteSource;
    }

    @Nonnull
    public String getFilename() {
        return _filename;
    }

    @Nonnull
    public Optional<String> getMimeType() {
        return _mimeType;
    }

    /**
     * Delegates to ByteSource.size(), which may open and read the whole source when the length is
     * not known in advance; a failing read is rethrown as an unchecked IllegalStateException, so
     * callers need not handle IOException.
     */
    public long size() {
        try {
            return _byteSource.size();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
