/*
 * Talks to the storage server: each changing operation (save, move, delete or trash, ping) is a
 * multipart form POST to the configured upload endpoint, with an "action" field naming the
 * operation plus its parameters. Reads do not use that endpoint; load and getUrl just prefix the
 * configured storage URL to the path. The inner ActionBuilder collects the form fields, send()
 * turns transport failures and non-200 statuses into FilePersistenceConnectionException, and
 * sendAndCheck() also requires the response body to read "ok". ByteSourceResource lets a Guava
 * ByteSource travel as a named file part.
 */
package de.braretix.drive.filepersistence.common.impl;

import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import de.braretix.drive.filepersistence.common.DriveFilePersistenceRestOperations;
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
import org.springframework.core.io.AbstractResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * Implementation of the StorageServerConnector which connects to the storage server via HTTP.
 */
@Service
@ParametersAreNonnullByDefault
public class StorageServerConnectorImpl implements StorageConnector {
    
    /** param name */
    private static final String PARAM_DEST = "dest";
    /** param name */
    private static final String PARAM_SRC = "src";

    /** action name on the storage server */ 
    private static final String ACTION_SAVE_FILE = "saveFile";
    /** action name on the storage server */
    private static final String ACTION_DELETE_FILE = "deleteFile";
    /** action name on the storage server */
    private static final String ACTION_TRASH_FILE = "trashFile";
    /** action name on the storage server */
    private static final String ACTION_MOVE_FILE = "moveFile";
    
    /** param name on the storage server */
    private static final String PARAM_FILE_NAME = "filename";
    /** param name on the storage server */
    private static final String PARAM_FILE_STREAM = "fileStream";
    /** param name on the storage server */
    private static final String PARAM_BASE_PATH = "basePath";
    /** param name on the storage server */
    private static final String PARAM_ACTION = "action";

    private final StorageServerConfig _config;
    private final DriveFilePersistenceRestOperations _restTemplate;
    
    @Autowired
    public StorageServerConnectorImpl(StorageServerConfig config, DriveFilePersistenceRestOperations restTemplate) {
        this._config = config;
        this._restTemplate = restTemplate;
    }

    /**
     * Adapts a ByteSource to a Spring Resource so the multipart writer treats it as a file part;
     * the value from getFilename becomes the part's filename, which is the only place store sends
     * the name.
     */
    @ParametersAreNonnullByDefault
    private static final class ByteSourceResource extends AbstractResource {

        private final ByteSource _byteSource;
        private final String _filename;

        private ByteSourceResource(final ByteSource byteSource, final String filename) {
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
            // ByteSource opens a fresh stream per call, so the content is read from the source
            // while the request body is written rather than loaded up front.
            return this._byteSource.openBufferedStream();
        }
    }

    @Override
    public ByteSource load(String fullPath) {
        // Plain concatenation with no separator inserted, so either the configured URL or fullPath
        // has to supply the slash between them.
        String spec = _config.getStorageServerUrl() + fullPath;
        // Any prefix starting with "http" (including "https") is read via URL, anything else as a
        // local file. Neither branch touches storage yet: the returned ByteSource opens the URL or
        // file only when read, so a missing file shows up as an IOException at read time.
        if (spec.startsWith("http")) {
            URL url;
            try {
                url = new URL(spec);
            } catch (MalformedURLException e) {
                // Rethrown unchecked because load declares no checked exceptions.
                throw new IllegalStateException(e);
            }
            return Resources.asByteSource(url);
        } else {
            return Files.asByteSource(new File(spec));
        }
    }

    @Override
    public String getUrl(String fullPath) {
        // Same prefix rule as load but returned as text; whether the file exists is not checked.
        return _config.getStorageServerUrl() + fullPath;
    }
    
    @Override
    public void store(final String path, final String filename, final ByteSource source) {
        // Sends basePath and the file part; the filename travels only as the part's filename, not
        // as a separate filename field.
        createAction(ACTION_SAVE_FILE)
        .withBasepath(path)
        .withFileStream(new ByteSourceResource(source, filename))
        .sendAndCheck();
    }
    
    @Override
    public void move(final String srcPath, final String destPath) {
        // Only src and dest are sent, with no basePath, so both must be the full subpaths the
        // server expects.
        createAction(ACTION_MOVE_FILE).withSrcAndDest(srcPath, destPath).sendAndCheck();
    }
    
    @Override
    public void delete(String filePath, String filename) {
        // The trash flag from configuration picks between the two server actions; the parameters
        // sent are the same either way.
        final String action = _config.trashFiles() ? ACTION_TRASH_FILE : ACTION_DELETE_FILE;

        createAction(action)
              .withBasepath(filePath)
              .withFileName(filename)
              .sendAndCheck();
    }
    
    @Override
    public void ping() {
        try {
            // Uses send() rather than sendAndCheck(), so any 200 reply counts as success whatever
            // its body; other failures propagate as RuntimeExceptions, which
            // StorageSupportImpl.isAvailable turns into false.
            createAction("ping").send();
        } catch (RestClientException e) {
            throw new FilePersistenceException("Storage server ping failed", e);
        }
    }

    @Nonnull
    private ActionBuilder createAction(String action) {
        return new ActionBuilder(action);
    }

    /**
     * Helper for easier API calls to the StorageServer.
     */
    @ParametersAreNonnullByDefault
    private final class ActionBuilder {
        /**
         * Form fields for one request; set() replaces any earlier value for a key, so each field
         * holds one value, and insertion order keeps action first.
         */
        final LinkedMultiValueMap<String, Object> _parameterMap = new LinkedMultiValueMap<>();

        private ActionBuilder(String action) {
            _parameterMap.set(PARAM_ACTION, action);
        }

        @Nonnull
        public ActionBuilder withBasepath(String path) {
            _parameterMap.set(PARAM_BASE_PATH, path);
            return this;
        }

        @Nonnull
        public ActionBuilder withFileStream(ByteSourceResource resource) {
            _parameterMap.set(PARAM_FILE_STREAM, resource);
            return this;
        }

        @Nonnull
        public ActionBuilder withFileName(String fileName) {
            _parameterMap.set(PARAM_FILE_NAME, fileName);
            return this;
        }
        
        @Nonnull
        public ActionBuilder withSrcAndDest(String src, String dest) {
            _parameterMap.set(PARAM_SRC, src);
            _parameterMap.set(PARAM_DEST, dest);
            return this;
        }

        @Nonnull
        public ResponseEntity<String> send() {
            HttpHeaders headers = new HttpHeaders();
            // Multipart lets the file part be streamed; with the unbuffered request factory the
            // ByteSource is read while the body is being written.
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            HttpEntity<LinkedMultiValueMap<String, Object>> request = new HttpEntity<>(_parameterMap, headers);
            
            final ResponseEntity<String> result;
            try {
                // RestTemplate's default error handler throws on 4xx and 5xx responses; that and
                // any I/O failure are wrapped here into a FilePersistenceConnectionException.
                result = _restTemplate.postForEntity(_config.getStorageServerUploadService(), request, String.class);
            } catch (RuntimeException ex) {
                throw new FilePersistenceConnectionException("Storage Server connection error: " + ex
                        .getMessage(), ex);
            }
            // Catches the remaining non-200 statuses, such as 201, 204 or 3xx, which the default
            // error handler lets through.
            if (result.getStatusCode() != HttpStatus.OK) {
                throw new FilePersistenceConnectionException("Storage Server returned answer with Status " + result
                        .getStatusCode());
            }
            return result;
        }

        public void sendAndCheck() {
            final ResponseEntity<String> result = send();
            // A null body counts as empty, and the check ignores case and surrounding whitespace:
            // " OK\n" passes, while "" or "error" throw FilePersistenceException.
            if (!"ok".equalsIgnoreCase(Strings.nullToEmpty(result.getBody()).trim())) {
                throw new FilePersistenceException("Storage Server returned answer which is not ok: " + result);
            }
        }
    }
}
