/*
 * Extracts searchable text from stored files with Tika while bounding input bytes, output
 * characters and wall-clock time. The public parse checks a small cache, fixes a deadline and
 * loads the file's bytes. The private parse streams them through a byte counter and a
 * deadline-checked stream into an auto-detecting parser, collecting body text in a write-out
 * handler. Hitting a limit yields the partial text, and only partial text from a timed-out run is
 * cached. An out-of-memory error retries on a smaller input slice.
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

@Service
public class ContentExtractionServiceImpl implements ContentExtractionService {
	private static final int CACHE_SIZE = 100;
	private static final Logger LOG = LoggerFactory.getLogger(ContentExtractionServiceImpl.class);

	private static final Resource TIKA_CONFIG_RESOURCE = new ClassPathResource("tika-config.xml");

	private final FileStorageDAO _fileStorageDAO;
	private final int _maxStringLength;
	private final long _timeoutMs;
	private final long _maxInputLength;
	/**
	 * Only timed-out extractions are stored here, so a repeat request for a slow file returns the
	 * same partial text at once instead of running into the deadline again.
	 */
	private final Cache<StorageId, String> _cache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).build();

	/**
	 * Output limits below -1 are raised to -1 by Math.max, so for example -5 becomes -1.
	 */
	@Autowired
	public ContentExtractionServiceImpl(final FileStorageDAO fileStorageDAO,
			@Value("${just.drive.contextExtractor.maxIndexedContentLength:500000}") final int maxStringLength,
			@Value("${just.drive.contextExtractor.timeoutMs:25000}") final long timeoutMs,
			@Value("${just.drive.contextExtractor.maxInputLength:50000000}") final long maxInputLength) {
		_fileStorageDAO = fileStorageDAO;
		_timeoutMs = timeoutMs;
		_maxInputLength = maxInputLength;
		// -1 means no output limit for the write-out handler
		_maxStringLength = Math.max(maxStringLength, -1);
	}

	@Override
	public String parse(final StorageId storageId) throws ContentExtractionException {
		final var cachedResult = _cache.getIfPresent(storageId);
		if (cachedResult != null) {
			LOG.warn("cache hit for {} returning {} bytes", storageId, cachedResult.length());
			return cachedResult;
		}
		// The deadline is fixed once per request, and the same check goes to every wrapper and to
		// any out-of-memory retry, so retries get no extra time.
		final var end = System.currentTimeMillis() + _timeoutMs;
		final Check timeoutCheck = () -> System.currentTimeMillis() < end;
		
		return parse(_fileStorageDAO.load(storageId), _maxInputLength, storageId, timeoutCheck);
	}

	@SuppressFBWarnings(value="RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification="https://github.com/spotbugs/spotbugs/issues/756")
	private String parse(final ByteSource source, final long maxInputLength, final StorageId storageId, final Check timeoutCheck) throws ContentExtractionException {
		// Reading stops after maxInputLength bytes, so a longer file looks truncated to the
		// parser, and the catch block tells this apart from other failures by the byte count.
		final var contentSource = source.slice(0, maxInputLength);
		final var writeOutHandler = new WriteOutContentHandler(_maxStringLength);
		CountingInputStream countingStream = null;
		try {
			try (final var contentStream = contentSource.openBufferedStream()) {
				countingStream = new CountingInputStream(new CheckedInputStream(contentStream, timeoutCheck));
				final var parser = 
						new CheckedParser(new AutoDetectParser(new TikaConfig(TIKA_CONFIG_RESOURCE.getInputStream())), timeoutCheck);
				final ParseContext context = new CheckedParseContext(timeoutCheck);
				context.set(Parser.class, parser);
				parser.parse(countingStream,
						new CheckedContenHandler(new BodyContentHandler(writeOutHandler), timeoutCheck), new Metadata(), context);
				final String result = writeOutHandler.toString();
				return result;
			}
		} catch (IOException | RuntimeException | TikaException | SAXException e) {
			// partial content is returned for output limit, timeout and truncated input
			final String result = writeOutHandler.toString();
			final Integer len = result.length();
			// The order of the checks decides the outcome. An output-limit hit or an expired
			// deadline keeps the partial text. Otherwise, a failure before the stream opened or
			// before the whole slice was read is rethrown. A failure after all maxInputLength
			// bytes were read counts as oversized input and keeps the partial text.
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
		} catch (final OutOfMemoryError oom) {
			LOG.warn("out of memory caught, trying to recover file " + storageId, oom);
			// Each retry reads a tenth of the previous input. With the defaults, 50,000,000
			// becomes 5,000,000 and then 500,000, while the next step, 50,000, falls below the
			// 500,000 output limit and the error is rethrown.
			final long newLimit = maxInputLength / 10;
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
