/*
 * Extracts plain text from a stored file with Tika under three limits: bytes read, characters
 * written and a wall-clock deadline. The public parse first consults a small cache, then builds
 * one deadline Check and passes it to the private parse. That method threads the Check through the
 * parser, the context, the input stream and the content handler, so any of them can abort. Hitting
 * a limit returns the partial text, other failures become ContentExtractionException, and an
 * OutOfMemoryError retries with a tenth of the input length.
 */
package de.braretix.drive.content.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.ByteSource;
import com.google.common.io.CountingInputStream;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.content.ContentExtractionException;
import de.braretix.drive.content.ContentExtractionService;
import de.braretix.drive.filepersistence.file.FileStorageDAO;

import java.io.IOException;

import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Extracting Content from a file.
 *
 */
@Service
public class ContentExtractionServiceImpl implements ContentExtractionService {
  private static final int CACHE_SIZE = 100;
  private static final Logger LOG = LoggerFactory.getLogger(ContentExtractionServiceImpl.class);
  /**
   * Holds up to 100 results, filled only when extraction stopped on the deadline, so a repeated
   * request for the same storage id returns that partial text instead of parsing again.
   */
  private final Cache<StorageId, String> _cache =
      CacheBuilder.newBuilder() //
          .maximumSize(CACHE_SIZE)
          .build();
  private final FileStorageDAO _fileStorageDAO;
  private final Parser _parser;
  private final int _maxStringLength;
  private final long _timeoutMs;
  private final long _maxInputLength;

  /**
   * Constructor.
   *
   * @param fileStorageDAO file storage dao
   * @param maxStringLength maximum output length
   * @param timeoutMs timeout in milliseconds
   * @param maxInputLength maximum input length
   */
  @Autowired
  public ContentExtractionServiceImpl(
      final FileStorageDAO fileStorageDAO,
      @Value("${just.drive.contextExtractor.maxIndexedContentLength:1000000}") //
      final int maxStringLength,
      @Value("${just.drive.contextExtractor.timeoutMs:25000}") //
      final long timeoutMs,
      @Value("${just.drive.contextExtractor.maxInputLength:100000000}") //
      final long maxInputLength) {
    _fileStorageDAO = fileStorageDAO;
    _timeoutMs = timeoutMs;
    _maxInputLength = maxInputLength;
    // values below -1 are raised to -1 (no output limit)
    _maxStringLength = Math.max(maxStringLength, -1);
    // the parsers and detectors found on the classpath (tika-parsers-standard-package)
    _parser = new AutoDetectParser();
  }

  @Override
  public String parse(final StorageId storageId) throws ContentExtractionException {
    String cachedResult = _cache.getIfPresent(storageId);
    if (cachedResult != null) {
      LOG.warn("cache hit for {} returning {} bytes", storageId, cachedResult.length());
      return cachedResult;
    }
    // The deadline is fixed once here, and the OutOfMemoryError retry reuses the same Check, so
    // retries spend what is left of this budget; with the default 25000 ms started at time t,
    // reading stops after t+25000.
    long end = System.currentTimeMillis() + _timeoutMs;
    Check timeoutCheck = () -> System.currentTimeMillis() < end;
    return parse(_fileStorageDAO.load(storageId), _maxInputLength, storageId, timeoutCheck);
  }

  private String parse(
      final ByteSource source,
      final long maxInputLength,
      final StorageId storageId,
      final Check timeoutCheck)
      throws ContentExtractionException {
    // Caps reading at maxInputLength bytes; a larger file is cut off there, and a parser failure
    // on the truncated data is then treated as the size limit, not as an error.
    ByteSource contentSource = source.slice(0, maxInputLength);
    WriteOutContentHandler writeOutHandler = new WriteOutContentHandler(_maxStringLength);
    CountingInputStream countingStream = null;
    try {
      CheckedParser parser = new CheckedParser(_parser, timeoutCheck);
      ParseContext context = new CheckedParseContext(timeoutCheck);
      // Registering the parser in the checked context lets nested documents parsed through the
      // context run under the same check.
      context.set(Parser.class, parser);
      countingStream =
          new CountingInputStream(
              new CheckedInputStream(contentSource.openBufferedStream(), timeoutCheck));
      try (var tikaStream = TikaInputStream.get(countingStream)) {
        tikaStream.enableRewind();
        parser.parse(
            tikaStream,
            new CheckedContenHandler(new BodyContentHandler(writeOutHandler), timeoutCheck),
            new Metadata(),
            context);
      }
      return writeOutHandler.toString();
    } catch (final IOException | RuntimeException | TikaException | SAXException e) {
      // return the text extracted so far if the output limit, the timeout or the input limit was hit
      String result = writeOutHandler.toString();
      Integer len = result.length();
      // Branch order matters: the output limit wins first, then an expired deadline, then a stream
      // never opened or stopped below the input cap, the only case thrown as a failure. Example
      // with the default cap: a failure after exactly 100000000 counted bytes returns the partial
      // text.
      if (WriteLimitReachedException.isWriteLimitReached(e)) {
        LOG.debug("output limit reached during content extraction of {}", storageId);
      } else if (!timeoutCheck.isOk()) {
        _cache.put(storageId, result);
        LOG.warn("timeout during content extraction of {}, {} bytes extracted", storageId, len);
      } else if (countingStream == null || countingStream.getCount() < maxInputLength) {
        throw new ContentExtractionException(storageId, e);
      } else {
        LOG.debug("too large file during content extraction of {}, {} bytes extracted", storageId, len);
      }
      return result;
    } catch (final OutOfMemoryError oom) {
      LOG.warn("out of memory caught, trying to recover file " + storageId, oom);
      // try with lower input length
      long newLimit = maxInputLength / 10;
      if (newLimit >= _maxStringLength) {
        return parse(source, newLimit, storageId, timeoutCheck);
      }

      throw oom;
    }
  }

  @Override
  public boolean isStorageAvailable() {
    // ExtractionRunner uses this to tell a storage outage from a file that cannot be parsed.
    return _fileStorageDAO.isAvailable();
  }
}
