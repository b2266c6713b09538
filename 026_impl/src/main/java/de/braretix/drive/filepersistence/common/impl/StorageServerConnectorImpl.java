/*
 * Connects file persistence to a remote storage server over HTTP. Reads resolve a path against the
 * configured server URL and return a lazy ByteSource: from a URL when the result starts with
 * "http", otherwise from the local file system. Store, move and delete each build a multipart form
 * through an ActionBuilder whose "action" field names the operation. They post it to the
 * configured upload service and accept only status 200 with a body reading "ok". Availability is
 * probed with a GET on a health path, and HTTP status errors or connection failures count as
 * unavailable.
 */
package de.braretix.drive.filepersistence.common.impl;

import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import de.braretix.drive.filepersistence.common.FilePersistenceConnectionException;
import de.braretix.drive.filepersistence.common.FilePersistenceException;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.filepersistence.common.StorageServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.AbstractResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
@ParametersAreNonnullByDefault
public class StorageServerConnectorImpl implements StorageConnector {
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
    private final RestTemplate _restTemplate;

    @Autowired
    public StorageServerConnectorImpl(StorageServerConfig config, @Qualifier("driveFilePersistenceRestTemplate") RestTemplate restTemplate) {
        this._config = config;
        this._restTemplate = restTemplate;
    }

    @ParametersAreNonnullByDefault
    private static final class ByteSourceResource extends AbstractResource {
        private final ByteSource _byteSource;
        private final String _filename;

        private ByteSourceResource(ByteSource byteSource, String filename) {
            this._byteSource = byteSource;
            this._filename = filename;
        }

        @Override
        public String getFilename() {
            return this._filename;
        }

        @Override
        public String getDescription() {
            return "byte source " + this._filename;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a fresh buffered stream, so the resource can be read more than once.
            return this._byteSource.openBufferedStream();
        }
    }

    @Override
    public ByteSource load(String path) {
        final String fullPath = getUrl(path);
        // The prefix test also matches "https" URLs.
        if (fullPath.startsWith("http")) {
            final URL url;
            try {
                url = new URL(fullPath);
            } catch (MalformedURLException e) {
                // A malformed URL is rethrown unchecked, since load declares no checked exception.
                throw new IllegalStateException(e);
            }
            // Nothing is fetched here; the request happens only when the returned source is read.
            return Resources.asByteSource(url);
        } else {
            return Files.asByteSource(new File(fullPath));
        }
    }

    @Override
    public String getUrl(String path) {
        return this._config.getStorageServerUrl() + path;
    }

    @Override
    public void store(String path, String filename, ByteSource source) {
        createAction(ACTION_SAVE_FILE).withBasepath(path).withFileStream(new ByteSourceResource(source, filename)).sendAndCheck();
    }

    @Override
    public void move(String srcPath, String destPath) {
        createAction(ACTION_MOVE_FILE).withSrcAndDest(srcPath, destPath).sendAndCheck();
    }

    @Override
    public void delete(String path, String filename) {
        createAction(ACTION_TRASH_FILE).withBasepath(path).withFileName(filename).sendAndCheck();
    }

    @Override
    public boolean isAvailable() {
        try {
            // The health path is appended directly, so the configured URL needs a trailing slash
            // to form a valid path.
            this._restTemplate.getForEntity(this._config.getStorageServerUrl() + "internal/monitoring/health", String.class);
            return true;
        } catch (HttpStatusCodeException | ResourceAccessException e) {
            return false;
        }
    }

    @Nonnull
    private ActionBuilder createAction(String action) {
        return new ActionBuilder(action);
    }

    @ParametersAreNonnullByDefault
    private final class ActionBuilder {
        /**
         * Entries are written with set, so calling a builder method twice replaces the earlier
         * value rather than adding a second one.
         */
        final LinkedMultiValueMap<String, Object> _parameterMap = new LinkedMultiValueMap<>();

        private ActionBuilder(String action) {
            this._parameterMap.set(PARAM_ACTION, action);
        }

        @Nonnull
        public ActionBuilder withBasepath(String path) {
            this._parameterMap.set(PARAM_BASE_PATH, path);
            return this;
        }

        @Nonnull
        public ActionBuilder withFileStream(ByteSourceResource resource) {
            this._parameterMap.set(PARAM_FILE_STREAM, resource);
            return this;
        }

        @Nonnull
        public ActionBuilder withFileName(String fileName) {
            this._parameterMap.set(PARAM_FILE_NAME, fileName);
            return this;
        }

        @Nonnull
        public ActionBuilder withSrcAndDest(String src, String dest) {
            this._parameterMap.set(PARAM_SRC, src);
            this._parameterMap.set(PARAM_DEST, dest);
            return this;
        }

        @Nonnull
        public ResponseEntity<String> send() {
            final HttpHeaders headers = new HttpHeaders();
            // The multipart content type makes RestTemplate encode the map as form parts, with the
            // resource sent as a file.
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            final HttpEntity<LinkedMultiValueMap<String, Object>> requestEntity = new HttpEntity<>(this._parameterMap, headers);
            final ResponseEntity<String> result;
            try {
                result = StorageServerConnectorImpl.this._restTemplate.postForEntity(StorageServerConnectorImpl.this._config.getStorageServerUploadService(), requestEntity, String.class);
            } catch (RuntimeException e) {
                throw new FilePersistenceConnectionException("Storage Server connection error: " + e.getMessage(), e);
            }
            // Other success codes such as 201 are still rejected, because only 200 is accepted.
            if (result.getStatusCode() != HttpStatus.OK) {
                throw new FilePersistenceConnectionException("Storage Server returned answer with Status " + result.getStatusCode());
            }
            return result;
        }

        public void sendAndCheck() {
            final ResponseEntity<String> result = send();
            // A null body is treated as empty and fails; surrounding whitespace and letter case
            // are ignored, so " OK\n" passes.
            if (!"ok".equalsIgnoreCase(Strings.nullToEmpty(result.getBody()).trim())) {
                throw new FilePersistenceException("Storage Server returned answer which is not ok: " + result);
            }
        }
    }
}
