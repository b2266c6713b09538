/*
 * Immutable holder that pairs a Guava byte source with the filename and an optional mime type, for
 * upload and new-version calls.
 */
package de.braretix.drive.business.document;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import de.braretix.drive.common.NullPermeableFunction;

import java.io.IOException;

public class ByteSourceWithFilename {

  /**
   * Guava function that maps a holder to its filename, used for transforming collections of
   * uploads into name lists.
   */
  public static final Function<ByteSourceWithFilename, String> GET_FILENAME
      = new NullPermeableFunction<ByteSourceWithFilename, String>() {

        @Override
        protected String applySafe(final ByteSourceWithFilename input) {
          return input.getFilename();
        }
      };

  private final ByteSource _byteSource;
  private final String _filename;
  private final Optional<String> _mimeType;

  /**
   * Creates a Bytesource with the filename.
   *
   * @param byteSource the ByteSource
   * @param filename the filename
   * @param mimeType optional mime type information
   */
  public ByteSourceWithFilename(
      final ByteSource byteSource,
      final String filename,
      final Optional<String> mimeType) {
    // The constructor checks none of its arguments for null.
    _byteSource = byteSource;
    _mimeType = mimeType;
    _filename = filename;
  }

  public ByteSource getByteSource() {
    return _byteSource;
  }

  public String getFilename() {
    return _filename;
  }

  public Optional<String> getMimeType() {
    return _mimeType;
  }

  /**
   * Returns the size.
   *
   * @return the size
   */
  public long size() {
    try {
      // Guava may open and read the whole source to count its bytes when the length is not known
      // up front, so this call can be slow.
      return _byteSource.size();
    } catch (IOException e) {
      // Wraps the checked IOException so callers of size need no checked handling.
      throw new IllegalStateException(e);
    }
  }
}
