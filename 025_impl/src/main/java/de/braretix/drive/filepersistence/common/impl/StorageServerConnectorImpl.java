/*
 * Reads files from a storage server, either over HTTP(S) or from a local path, and saves, moves or
 * trashes them by posting multipart form actions. load builds the full location from the
 * configured server URL plus the path. If that location starts with "http", load returns a lazy
 * ByteSource that opens a connection on each read and uses the SSL context from the "just" bundle
 * for HTTPS; otherwise it returns a local file. Write operations gather form fields in an
 * ActionBuilder, post them to the upload service and require the reply "ok". isAvailable calls a
 * health endpoint on the server.
 */
package de.braretix.drive.filepersistence.common.impl;

import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import de.braretix.drive.filepersistence.common.FilePersistenceConnectionException;
import de.braretix.drive.filepersistence.common.FilePersistenceException;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.filepersistence.common.StorageServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.core.io.AbstractResource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClient;

/**
 * Connector that can read, store, move and delete files on a central storage server.
 */
@Service
public class StorageServerConnectorImpl implements StorageConnector {

    /**
     * Field names and action values sent as parts of the multipart form body to the upload
     * service.
     */
    private static final String PARAM_DEST = "dest";
    private static final String PARAM_SRC = "src";
    private static final String ACTION_SAVE_FILE = "saveFile";
    private static final String ACTION_TRASH_FILE = "trashFile";
    private static final String ACTION_MOVE_FILE = "moveFile";
    private static final String PARAM_FILE_NAME = "filename";
    private static final String PARAM_FILE_STREAM = "fileStream";
    private static final String PARAM_BASE_PATH = "basePath";
    private static final String PARAM_ACTION = "action";
    private final StorageServerConfig _config;
    private final RestClient _restClient;
    private final SSLContext _sslContext;

    @Autowired
    public StorageServerConnectorImpl(StorageServerConfig config, RestClient.Builder restClientBuilder, SslBundles sslBundles) {
        _config = config;
        // The base URL is the storage server URL, so the relative health path in isAvailable
        // resolves against it.
        _restClient = restClientBuilder.baseUrl(config.getStorageServerUrl()).build();
        // Built once here and used only when load opens an HTTPS connection.
        _sslContext = sslBundles.getBundle("just").createSslContext();
    }

    @SuppressWarnings("CheckReturnValue")
    private static final class ByteSourceResource extends AbstractResource {

        private final ByteSource _byteSource;
        private final String _filename;

        private ByteSourceResource(ByteSource byteSource, String filename) {
            _byteSource = byteSource;
            _filename = filename;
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
        public InputStream getInputStream() throws IOException {
            return _byteSource.openBufferedStream();
        }
    }

    @Override
    public ByteSource load(String path) {
        String fullPath = getUrl(path);
        if (fullPath.startsWith("http")) {
            try {
                URI uri = new URI(fullPath);
                URL url = uri.toURL();
                // Nothing connects until openStream is called, and each call opens a new
                // connection, so the content can be read more than once. Network errors come out
                // of openStream as IOException.
                return new ByteSource() {
                    @Override
                    public InputStream openStream() throws IOException {
                        URLConnection connection = url.openConnection();
                        // Plain http connections keep the default socket factory.
                        if (connection instanceof HttpsURLConnection sslConnection) {
                            sslConnection.setSSLSocketFactory(_sslContext.getSocketFactory());
                        }
                        return connection.getInputStream();
                    }
                };
            } catch (URISyntaxException | IOException e) {
				// Only a bad URI or a failed toURL conversion reaches this point, and it is
				// rethrown unchecked.
				throw new IllegalStateException(e);
            }
        } else {
            return Files.asByteSource(new File(fullPath));
        }
    }

    @Override
    public String getUrl(String path) {
        // No separator is added, so the path must supply any slash that the base URL lacks.
        return _config.getStorageServerUrl() + path;
    }

    @Override
    public void store(String path, String filename, ByteSource source) {
        createAction(ACTION_SAVE_FILE)
                .withBasepath(path)
                .withFileStream(new ByteSourceResource(source, filename))
                .sendAndCheck();
    }

    @Override
    public void move(String srcPath, String destPath) {
        createAction(ACTION_MOVE_FILE)
                .withSrcAndDest(srcPath, destPath)
                .sendAndCheck();
    }

    @Override
    public void delete(String path, String filename) {
        createAction(ACTION_TRASH_FILE)
                .withBasepath(path)
                .withFileName(filename)
                .sendAndCheck();

    }

    @Override
    public boolean isAvailable() {
        try {
            // Only an HTTP error status counts as unavailable. Other failures, such as a refused
            // connection, are not caught here and reach the caller.
            _restClient.get().uri("/internal/monitoring/health").retrieve().toBodilessEntity();
            return true;
        } catch (HttpStatusCodeException e) {
            return false;
        }
    }

    private ActionBuilder createAction(String action) {
        return new ActionBuilder(action);
    }

    private final class ActionBuilder {
        /**
         * set replaces any earlier value for a key, so calling a with-method twice keeps only the
         * last value. Insertion order is kept, and the action field comes first.
         */
        final LinkedMultiValueMap<String, Object> _parameterMap = new LinkedMultiValueMap<>();

        private ActionBuilder(final String action) {
            _parameterMap.set(PARAM_ACTION, action);
        }

        public ActionBuilder withBasepath(String path) {
            _parameterMap.set(PARAM_BASE_PATH, path);
            return this;
        }

        public ActionBuilder withFileStream(ByteSourceResource resource) {
            _parameterMap.set(PARAM_FILE_STREAM, resource);
            return this;
        }

        public ActionBuilder withFileName(String fileName) {
            _parameterMap.set(PARAM_FILE_NAME, fileName);
            return this;
        }

        public ActionBuilder withSrcAndDest(String src, String dest) {
            _parameterMap.set(PARAM_SRC, src);
            _parameterMap.set(PARAM_DEST, dest);
            return this;
        }

        public @Nullable String send() {
            try {
                // Each map entry becomes a form part, and the ByteSourceResource becomes a file
                // part. The body can be null when the reply is empty.
                return _restClient.post()
                        .uri(_config.getStorageServerUploadService())
                        .contentType(MediaType.MULTIPART_FORM_DATA)
                        .body(_parameterMap)
                        .retrieve()
                        .body(String.class);
            } catch (RuntimeException e) {
                // Any runtime failure, including an HTTP error status, is wrapped as a connection
                // error that keeps the original message.
                throw new FilePersistenceConnectionException("Storage Server connection error: " + e.getMessage(), e);
            }
        }

        public void sendAndCheck() {
            final String result = send();
            // A null reply becomes "" and fails this check, while " OK\n" passes after trimming
            // and a case-insensitive compare. The message shows the raw reply, which may be
            // "null".
            if (!"ok".equalsIgnoreCase(Strings.nullToEmpty(result).trim())) {
                throw new FilePersistenceException("Storage Server returned answer which is not ok: " + result);
            }
        }
    }
}
