/*
 * Extracts text from stored files with Apache Tika under three limits: a deadline of _timeoutMs
 * per request, an input cap of _maxInputLength bytes and an output cap of _maxStringLength
 * characters. The public parse first consults a small cache, then loads the file's bytes and hands
 * them to the private parse, which wraps stream, parser, context and content handler in the same
 * deadline check. Hitting the output cap, the deadline or the input cap yields partial text
 * instead of an error, and an OutOfMemoryError leads to a retry on a tenth of the input.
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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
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
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Parse content of aFile using Apache Tika.
 *
 *
 */
@Service
@ParametersAreNonnullByDefault
public class ContentExtractionServiceImpl implements ContentExtractionService {

  private static final int CACHE_SIZE = 100;
  private static final Logger LOG = LoggerFactory.getLogger(ContentExtractionServiceImpl.class);
  private static final Resource TIKA_CONFIG_RESOURCE = new ClassPathResource(
      "tika-config.xml");

  private final FileStorageDAO _fileStorageDAO;
  private final int _maxStringLength;
  private final long _timeoutMs;
  private final long _maxInputLength;
  /**
   * Holds up to 100 entries, but only partial results of timed-out extractions are put here, so a
   * repeated request for such a file returns that partial text at once instead of parsing again.
   */
  private final Cache<StorageId, String> _cache = CacheBuilder.newBuilder()
      .maximumSize(CACHE_SIZE).build();

  @Autowired
  public ContentExtractionServiceImpl(
      final FileStorageDAO fileStorageDAO,
      @Value("${just.drive.contextExtractor.maxIndexedContentLength:500000}") final int maxStringLength,
      @Value("${just.drive.contextExtractor.timeoutMs:25000}") final long timeoutMs,
      @Value("${just.drive.contextExtractor.maxInputLength:50000000}") final long maxInputLength) {
    _fileStorageDAO = fileStorageDAO;
    _timeoutMs = timeoutMs;
    _maxInputLength = maxInputLength;
    // Values below -1 become -1, which WriteOutContentHandler treats as no output limit.
    _maxStringLength = Math.max(maxStringLength, -1); // why would anybody set it
                                                      // to 0 or less?
  }

  @Override
  public String parse(final StorageId storageId) throws ContentExtractionException {
    final String cachedResult = _cache.getIfPresent(storageId);

    if (cachedResult != null) {
      LOG.warn("cache hit for {} returning {} bytes", storageId,
          cachedResult.length());
      return cachedResult;
    }

    // The deadline is fixed once per request and passed unchanged into every retry, so
    // out-of-memory retries share the same time budget.
    final long end = System.currentTimeMillis() + _timeoutMs;
    final Check timeoutCheck = () -> (System.currentTimeMillis() < end);

    return parse(_fileStorageDAO.load(storageId), _maxInputLength, storageId,
        timeoutCheck);
  }

  /**
   * It's ok to pass large byte sources, however, it's known that Tika
   * sometimes runs out of memory, so we will retry parsing with less input text
   * in such cases. That's no problem for indexing.
   */
  @Nonnull
  @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "https://github.com/spotbugs/spotbugs/issues/756")
  private String parse(final ByteSource source, final long maxInputLength,
      final StorageId storageId, final Check timeoutCheck) throws ContentExtractionException {

    // Only the first maxInputLength bytes are read; with the default 50,000,000, an
    // 80,000,000-byte file is parsed from its first 50,000,000 bytes.
    final ByteSource contentSource = source.slice(0L, maxInputLength);

    final WriteOutContentHandler writeOutHandler = new WriteOutContentHandler(
        _maxStringLength);
    CountingInputStream countingStream = null;

    try (InputStream contentStream = contentSource.openBufferedStream()) {
      // The counter wraps the checked stream, so its count is the number of bytes actually handed
      // to the parser; the catch block uses it to tell a cut-off input from a real failure.
      countingStream = new CountingInputStream(
          new CheckedInputStream(contentStream, timeoutCheck));
      final Parser subParser = new CheckedParser(
          new AutoDetectParser(new TikaConfig(TIKA_CONFIG_RESOURCE.getInputStream())), timeoutCheck);

      ParseContext context = new CheckedParseContext(timeoutCheck);
      // Registering the parser in the context lets Tika reuse it for embedded documents;
      // CheckedParseContext wraps it once more in a CheckedParser with the same check.
      context.set(Parser.class, subParser);
      subParser.parse(countingStream,
          new CheckedContenHandler(new BodyContentHandler(writeOutHandler), timeoutCheck), new Metadata(),
          context);

      return writeOutHandler.toString();
    } catch (IOException | RuntimeException | TikaException | SAXException e) {
      String result = writeOutHandler.toString();
      Integer len = result.length();
      if (e instanceof WriteLimitReachedException) {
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
    } catch (OutOfMemoryError oom) {
      // Tika may run out of memory on some input files; retry with a tenth of
      // the input as long as that is not below the output limit.
      LOG.warn("out of memory caught, trying to recover file " + storageId, oom);
      // With the defaults, 50,000,000 retries at 5,000,000 and then at 500,000; the next step,
      // 50,000, is below the output cap of 500,000, so the error is rethrown.
      long newLimit = maxInputLength / 10;
      if (newLimit >= _maxStringLength) {
        return parse(source, newLimit, storageId, timeoutCheck);
      }
      throw oom;
    }

  }

  @Override
  public boolean isStorageAvailable() {
    return _fileStorageDAO.isAvailable();
  }

}
