/*
 * Talks to a storage server over HTTP through one RestClient built with the configured base URL
 * and fixed timeouts. Loads are GET requests against the server URL plus a path, and each one runs
 * only when the returned ByteSource is opened. Saving, moving, copying and trashing are multipart
 * POSTs to the upload service, assembled by ActionBuilder, and only an "ok" answer counts as
 * success. Availability is a GET on the monitoring health endpoint.
 */
package de.braretix.drive.filepersistence.common.impl;

import com.google.common.base.Strings;
import com.google.common.io.ByteSource;

import de.braretix.drive.filepersistence.common.FilePersistenceConnectionException;
import de.braretix.drive.filepersistence.common.FilePersistenceException;
import de.braretix.drive.filepersistence.common.SslAwareRequestFactoryProvider;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.filepersistence.common.StorageServerConfig;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.AbstractResource;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClient;

@Service
public class StorageServerConnectorImpl implements StorageConnector {

  private static final String PARAM_DEST = "dest";

  private static final String PARAM_SRC = "src";

  private static final String ACTION_SAVE_FILE = "saveFile";

  private static final String ACTION_TRASH_FILE = "trashFile";

  private static final String ACTION_MOVE_FILE = "moveFile";

  private static final String ACTION_COPY_FILE = "copyFile";

  private static final String PARAM_FILE_NAME = "filename";

  private static final String PARAM_FILE_STREAM = "fileStream";

  private static final String PARAM_BASE_PATH = "basePath";

  private static final String PARAM_ACTION = "action";

  /**
   * Both timeouts go to the request factory in the constructor, so every request from _restClient
   * uses them, the health check included.
   */
  private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
  private static final Duration READ_TIMEOUT = Duration.ofMinutes(5);

  private final StorageServerConfig _config;
  private final RestClient _restClient;

  @Autowired
  public StorageServerConnectorImpl(
      final StorageServerConfig config,
      final RestClient.Builder restClientBuilder,
      final SslAwareRequestFactoryProvider requestFactoryProvider) {
    _config = config;

    // The base URL lets relative URIs such as the health-check path resolve against the server,
    // while load passes an absolute URI built by getUrl.
    _restClient =
        restClientBuilder
            .baseUrl(config.getStorageServerUrl())
            .requestFactory(
                requestFactoryProvider.create(
                    c -> c.withConnectTimeout(CONNECT_TIMEOUT).withReadTimeout(READ_TIMEOUT)))
            .build();
  }

  /**
   * Adapts a ByteSource to a Spring Resource so the multipart body sends it as a file part named
   * by _filename. Guava's size() may read the whole source when its size is not known in advance.
   */
  private static final class ByteSourceResource extends AbstractResource {
    private final ByteSource _byteSource;
    private final String _filename;

    private ByteSourceResource(final ByteSource byteSource, final String filename) {
      _byteSource = byteSource;
      this._filename = filename;
    }

    @Override
    public String getFilename() {
      return _filename;
    }

    @Override
    public String getDescription() {
      return "byte source " + _filename;
    }

    @Override
    public long contentLength() throws IOException {
      return _byteSource.size();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Each call opens a fresh buffered stream, so the resource can be read more than once if the
      // underlying source allows it.
      return _byteSource.openBufferedStream();
    }
  }

  @Override
  public ByteSource load(final String path) {
    // No request is made here; each openStream call issues a new GET, so opening the returned
    // source twice costs two requests.
    return new ByteSource() {

      @Override
      public InputStream openStream() {
        try {
          // With close set to false, exchange leaves the response open after the lambda returns,
          // so the caller can stream the body; ResponseClosingInputStream releases it later.
          return _restClient
              .get()
              .uri(URI.create(getUrl(path)))
              .exchange(
                  (req, res) -> {
                    if (res.getStatusCode().isError()) {
                      // Closed explicitly because, with automatic closing disabled, nothing else
                      // would release the response on the error path.
                      res.close();

                      throw new FilePersistenceException(
                          "Storage Server returned status "
                              + res.getStatusCode()
                              + " while loading "
                              + path);
                    }

                    return new ResponseClosingInputStream(res);
                  },
                  false);
        } catch (FilePersistenceException e) {
          // Rethrown unchanged so a status error is not relabelled as a connection error by the
          // broader catch below.
          throw e;
        } catch (RuntimeException e) {
          throw new FilePersistenceConnectionException(
              "Storage Server connection error: " + e.getMessage(), e);
        }
      }
    };
  }

  /**
   * Reads the response body and closes the whole response when the caller closes the stream. The
   * finally block releases the response even if closing the body throws.
   */
  private static final class ResponseClosingInputStream extends FilterInputStream {
    private final ClientHttpResponse _response;

    private ResponseClosingInputStream(final ClientHttpResponse response) throws IOException {
      super(response.getBody());
      _response = response;
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        _response.close();
      }
    }
  }

  @Override
  public String getUrl(final String path) {
    // Plain concatenation with no separator inserted, so the path must carry any leading slash
    // itself.
    return _config.getStorageServerUrl() + path;
  }

  @Override
  public void store(final String path, final String filename, final ByteSource inputStream) {
    // The filename travels only as the file part's name, not as a separate filename parameter as
    // in delete.
    createAction(ACTION_SAVE_FILE)
        .withBasepath(path)
        .withFileStream(new ByteSourceResource(inputStream, filename))
        .sendAndCheck();
  }

  @Override
  public void move(final String srcPath, final String destPath) {
    createAction(ACTION_MOVE_FILE).withSrcAndDest(srcPath, destPath).sendAndCheck();
  }

  @Override
  public void delete(final String path, final String filename) {
    createAction(ACTION_TRASH_FILE).withBasepath(path).withFileName(filename).sendAndCheck();
  }

  @Override
  public void copy(final String srcPath, final String destPath) {
    createAction(ACTION_COPY_FILE).withSrcAndDest(srcPath, destPath).sendAndCheck();
  }

  @Override
  public boolean isAvailable() {
    try {
      // Any RestClientException, including an error status raised by retrieve, yields false. Other
      // runtime exceptions propagate, and StorageSupportImpl turns those into false as well.
      _restClient.get().uri("/internal/monitoring/health").retrieve().toBodilessEntity();
    } catch (final RestClientException ex) {
      return false;
    }

    return true;
  }

  private ActionBuilder createAction(final String action) {
    return new ActionBuilder(action);
  }

  private final class ActionBuilder {
    /**
     * set replaces earlier values, so each parameter is sent at most once. The map is posted as
     * multipart form data, with the resource becoming a file part.
     */
    final LinkedMultiValueMap<String, Object> _parameterMap = new LinkedMultiValueMap<>();

    private ActionBuilder(final String action) {
      _parameterMap.set(PARAM_ACTION, action);
    }

    public ActionBuilder withBasepath(final String path) {
      _parameterMap.set(PARAM_BASE_PATH, path);
      return this;
    }

    public ActionBuilder withFileStream(final ByteSourceResource resource) {
      _parameterMap.set(PARAM_FILE_STREAM, resource);
      return this;
    }

    public ActionBuilder withFileName(final String fileName) {
      _parameterMap.set(PARAM_FILE_NAME, fileName);
      return this;
    }

    public ActionBuilder withSrcAndDest(final String src, final String dest) {
      _parameterMap.set(PARAM_SRC, src);
      _parameterMap.set(PARAM_DEST, dest);
      return this;
    }

    /**
     * Returns null when the answer has no body. Every runtime failure, including an error status
     * thrown by retrieve, becomes a FilePersistenceConnectionException.
     */
    @Nullable
    public String send() {
      try {
        return _restClient
            .post()
            .uri(_config.getStorageServerUploadService())
            .contentType(MediaType.MULTIPART_FORM_DATA)
            .body(_parameterMap)
            .retrieve()
            .body(String.class);
      } catch (RuntimeException e) {
        throw new FilePersistenceConnectionException(
            "Storage Server connection error: " + e.getMessage(), e);
      }
    }

    public void sendAndCheck() {
      final String result = send();
      // Trimmed and compared without case, so "OK\n" passes, while a null or empty answer becomes
      // "" and fails.
      if (!"ok".equalsIgnoreCase(Strings.nullToEmpty(result).trim())) {
        throw new FilePersistenceException(
            "Storage Server returned answer which is not ok: " + result);
      }
    }
  }
}
