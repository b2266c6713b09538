/*
 * Wraps another input stream and attaches the byte size and MIME type reported for it, so callers
 * can read the content while still knowing its length and type. Single-byte reads and close are
 * passed to the wrapped stream, and bulk reads use InputStream's default, which loops over read.
 */
package de.braretix.jdoc.rest.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExternalTypedInputStream extends InputStream {
  private final InputStream _stream;
  private final long _size;
  private final String _contentType;

  public ExternalTypedInputStream(@Nonnull final InputStream stream,
      final long size, @Nullable final String contentType) {
    _stream = stream;
    _size = size;
    _contentType = contentType;
  }

  /**
   * Takes body, length and type from the connection; getContentLength gives -1 when the length is
   * unknown, and that -1 is kept as the size.
   */
  @Nonnull
  public static ExternalTypedInputStream from(
      @Nonnull final URLConnection connection) throws IOException {
    return new ExternalTypedInputStream(connection.getInputStream(),
        connection.getContentLength(),
        connection.getContentType());
  }

  public long getSize() {
    return _size;
  }

  @Override
  public int read() throws IOException {
    return _stream.read();
  }

  @Override
  public void close() throws IOException {
    _stream.close();
  }

  /**
   * Returns the mime type of this stream, or null if unknown.
   * 
   * @return Stream's content type - may be null if type is unknown.
   */
  @CheckForNull
  public String getContentType() {
    return _contentType;
  }
}
