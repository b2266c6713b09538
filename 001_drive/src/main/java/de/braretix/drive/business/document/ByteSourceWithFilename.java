/*
 * Immutable value pairing a Guava ByteSource with a filename and an optional MIME type.
 * GET_FILENAME lets Guava collection utilities map instances to their names, and size converts the
 * checked IOException from the byte source into an unchecked one.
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
 * {@link ByteSource} and the filename.
 */
@ParametersAreNonnullByDefault
public class ByteSourceWithFilename
{
    private final ByteSource _byteSource;

    private final String _filename;

    /**
     * Guava Optional rather than java.util.Optional; absent means no MIME type was given.
     */
    private final Optional<String> _mimeType;

    /**
     * A utility to get the filename of the {@link ByteSourceWithFilename}.
     */
    public static final Function<ByteSourceWithFilename, String> GET_FILENAME =
        new NullPermeableFunction<ByteSourceWithFilename, String>()
        {
            // Body of the NullPermeableFunction hook, delegating to getFilename.
            @Override
            protected String applySafe(final ByteSourceWithFilename input)
            {
                return input.getFilename();
            }
        };


    /**
     * Constructor.
     */
    public ByteSourceWithFilename(
        final ByteSource byteSource,
        final String filename,
        final Optional<String> mimeType)
    {
        // The arguments are stored as given, with no null checks or copying.
        _byteSource = byteSource;
        _filename = filename;
        _mimeType = mimeType;
    }


    @Nonnull
    public ByteSource getByteSource()
    {
        return _byteSource;
    }


    @Nonnull
    public String getFilename()
    {
        return _filename;
    }


    @Nonnull
    public Optional<String> getMimeType()
    {
        return _mimeType;
    }


    public long size()
    {
        try
        {
            // ByteSource.size may have to open and read the whole source when its length is not
            // known up front.
            return _byteSource.size();
        }
        catch(final IOException e)
        {
            // Wrapped unchecked so callers need no throws clause; the cause keeps the original
            // IOException.
            throw new IllegalStateException(e);
        }
    }
}
