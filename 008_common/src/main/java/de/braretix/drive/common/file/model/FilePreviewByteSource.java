/*
 * Bundles a preview's byte length and optional content type with a Guava ByteSource for its bytes.
 * An instance is built from a ready ByteSource, from an already opened InputStream wrapped as a
 * source, or from a URL whose size is read up front.
 */
package de.braretix.drive.common.file.model;

import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jspecify.annotations.Nullable;

public class FilePreviewByteSource
{
  private final long _size;
  private final @Nullable String _contentType;
  private final @Nullable ByteSource _byteSource;

  /**
   * The size is stored as given and is not checked against what the source yields.
   */
  public FilePreviewByteSource(final long size, final @Nullable String contentType, final ByteSource byteSource)
  {
    _size = size;
    _contentType = contentType;
    _byteSource = byteSource;
  }

  public FilePreviewByteSource(final long size, final @Nullable String contentType, final InputStream inputStream)
  {
    // every openStream() call hands out the same, already opened stream
    this(size, contentType, new ByteSource()
    {
      @Override
      public InputStream openStream() throws IOException
      {
        return inputStream;
      }
    });
  }

  public static FilePreviewByteSource fromURL(final URL url, final String contentType) throws IOException
  {
    // Calling size() on this source may open and read the resource to count its bytes, and any
    // IOException escapes before an instance exists.
    final ByteSource byteSource = Resources.asByteSource(url);
    return new FilePreviewByteSource(byteSource.size(), contentType, byteSource);
  }

  public long getSize()
  {
    return _size;
  }

  public @Nullable String getContentType()
  {
    return _contentType;
  }

  public @Nullable ByteSource getByteSource()
  {
    return _byteSource;
  }
}
