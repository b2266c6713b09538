/*
 * Implements the document repository client over HTTP against one server base URL. Both add
 * methods post form parameters, take the document id from the reply and then call getDocumentInfo,
 * so a successful add costs two requests. Status, delete and service-info calls go through
 * RestTemplates from the factory, while content downloads open a plain URLConnection on the
 * /content paths. A missing response body becomes an UNSUPPORTED info with a null id, and the add
 * and status calls wrap RestClientException in DocumentRepositoryAPIException.
 */
package de.braretix.jdoc.service;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentInfo;
import de.braretix.jdoc.rest.model.ExternalDocumentStatus;
import de.braretix.jdoc.rest.model.ExternalDocumentType;
import de.braretix.jdoc.rest.model.ExternalServiceInfo;
import de.braretix.jdoc.rest.model.ExternalTypedInputStream;
import de.braretix.jdoc.rest.model.message.CreateDocumentResponse;
import de.braretix.jdoc.rest.model.message.DocumentStatusResponse;
import de.braretix.jdoc.rest.model.message.ServiceInfoResponse;
import de.braretix.jdoc.rest.service.client.DocumentManager;
import de.braretix.jdoc.rest.service.server.DocumentApiController;
import de.braretix.jdoc.rest.service.server.DocumentViewController;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@ParametersAreNonnullByDefault
public class RESTDocumentManagerImpl implements DocumentManager {

    private static final Logger LOG = LoggerFactory.getLogger(RESTDocumentManagerImpl.class);

    /**
     * isAvailable requires both of these names, taken from the API and view contracts, among the
     * services the server reports.
     */
    private static final Set<String> REQUIRED_SERVICE_NAMES = ImmutableSet.of(DocumentApiController.NAME,
                                                                              DocumentViewController.NAME);

    private final RestTemplateFactory _restTemplateFactory;
    /**
     * Obtained once in the constructor from the factory's cached default, so it carries the
     * ten-second timeouts for length zero; it serves every call except uploads, preview-source
     * deletion and content fetches.
     */
    private final RestTemplate _restTemplate;
    /**
     * Endpoint paths that start with a slash are appended by plain concatenation, so a trailing
     * slash here would produce a double slash.
     */
    private final String _serverURL;

    public RESTDocumentManagerImpl(final String serverURL, final RestTemplateFactory restTemplateFactory) {
        _serverURL = serverURL;
        _restTemplateFactory = restTemplateFactory;
        _restTemplate = restTemplateFactory.getDefaultRestTemplateInstance();
    }

    @Override
    public ExternalDocumentInfo addDocument(final Resource resource) throws DocumentRepositoryAPIException {
        try {
            // A new template for each upload, with timeouts scaled to this resource's length.
            final RestTemplate rest = createRestTemplateForContentLength(resource);

            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
            // Because one value is a Resource, Spring's form converter sends the map as
            // multipart/form-data, matching the upload endpoint's file and filename parameters.
            params.add("file", resource);
            params.add("filename", resource.getFilename());

            final CreateDocumentResponse response =
                    rest.postForObject(_serverURL + "/api/v1/document/upload", params, CreateDocumentResponse.class);

            // The upload reply supplies only an id, so a second request fetches the status; any
            // DocumentRepositoryAPIException from that call propagates unchanged.
            return response != null ? getDocumentInfo(response.getDocumentId()) : handleNullResponse();

        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }


    }

    @Nonnull
    private RestTemplate createRestTemplateForContentLength(final Resource resource) {

        try {
            // For example, 5,000,000 bytes gives a 500,000 ms timeout.
            return _restTemplateFactory.createRestTemplateForContentLength(resource.contentLength());
        } catch (final IOException e) {
            LOG.warn("Can't access resources content length, this is odd ... assume a large/unbound resource and continue with that", e);
            // Long.MAX_VALUE lands on the one-hour cap.
            return _restTemplateFactory.createRestTemplateForContentLength(Long.MAX_VALUE);
        }
    }

    @Override
    public ExternalDocumentInfo addDocument(final String filename, final URL documentLocation) throws DocumentRepositoryAPIException {

        try {
            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
            // No content length is at hand here, so the default ten-second template is used, and
            // the location travels as its external string form.
            params.add("documentUrl", documentLocation.toExternalForm());
            params.add("filename", filename);

            final CreateDocumentResponse response =
                    _restTemplate.postForObject(_serverURL + "/api/v1/document/download", params, CreateDocumentResponse.class);

            return response != null ? getDocumentInfo(response.getDocumentId()) : handleNullResponse();


        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }
    }

    @Override
    public void deleteDocuments(final Set<ExternalDocumentId> documentId) {
        final URI requestUri = URI.create(_serverURL + "/api/v1/documents");
        // The id set goes as the body of a DELETE request; RestClientException is not wrapped here
        // and reaches the caller as is.
        final RequestEntity<Set<ExternalDocumentId>> requestEntity = new RequestEntity<>(documentId, HttpMethod.DELETE, requestUri);

        _restTemplate.exchange(requestEntity, Void.class);
    }

    @Override
    public void deletePreviewSources() {
        // 120 minutes gives a 7,200,000 ms read timeout; the connect timeout stays at the request
        // factory's default.
        final RestTemplate judoDeletePreviewSourcesRestTemplate = _restTemplateFactory.createRestTemplateWithTimeout(120);
        judoDeletePreviewSourcesRestTemplate.delete(_serverURL + "/api/v1/documents/deletePreviewSources");
    }

    @Override
    public ExternalDocumentInfo getDocumentInfo(@Nullable final ExternalDocumentId documentId) throws DocumentRepositoryAPIException {
        // A null id or null inner id returns the UNSUPPORTED placeholder without any request,
        // which also covers an add reply that carried no id.
        if (documentId == null || documentId.getId() == null) {
            return new ExternalDocumentInfo(new ExternalDocumentId(null), ExternalDocumentStatus.UNSUPPORTED, ExternalDocumentStatus.UNSUPPORTED, ExternalDocumentStatus.UNSUPPORTED);
        }

        final String id = documentId.getId();

        try {
            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
            params.add("documentId", id);

            final DocumentStatusResponse response =
                    _restTemplate.postForObject(_serverURL + "/api/v1/document/status", params, DocumentStatusResponse.class);

            return response != null ? ExternalDocumentInfo.from(response) : handleNullResponse();
        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }
    }

    @Nonnull
    private ExternalDocumentInfo handleNullResponse() {
        LOG.warn("No response retrieved. Handling document as unsupported.");
        // Same placeholder as the null-id case above, so callers cannot tell a missing body from
        // an unsupported document.
        return new ExternalDocumentInfo(new ExternalDocumentId(null), ExternalDocumentStatus.UNSUPPORTED, ExternalDocumentStatus.UNSUPPORTED, ExternalDocumentStatus.UNSUPPORTED);
    }

    @Override
    public ExternalTypedInputStream getDocument(final ExternalDocumentId documentId, final ExternalDocumentType type) throws DocumentRepositoryAPIException {
        // Builds the view controller's /content/{documentId}/{documentType} path, e.g. id abc and
        // type T give /content/abc/T, with the type in its string form.
        return fetchContent("/" + documentId.getId() + "/" + type);
    }

    @Override
    public ExternalTypedInputStream getDocumentResource(final ExternalDocumentId documentId, final ExternalDocumentType type, final String relativeResourcePath) throws DocumentRepositoryAPIException {
        // The relative path is appended without encoding; the server mapping's .* pattern lets it
        // contain dots.
        return fetchContent("/" + documentId.getId() + "/" + type + "/" + relativeResourcePath);
    }

    @Nonnull
    private ExternalTypedInputStream fetchContent(final String target) throws DocumentRepositoryAPIException {
        try {
            final URL url = new URL(_serverURL + "/content" + target);
            // Bypasses RestTemplate, so none of the factory's timeouts apply to this download.
            final URLConnection connection = url.openConnection();

            return ExternalTypedInputStream.from(connection);

        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it must be caught first to
            // keep its own message.
            throw new DocumentRepositoryAPIException("Target URL is invalid : " + target, e);
        } catch (IOException e) {
            throw new DocumentRepositoryAPIException("Error fetching document from : " + target, e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            final ServiceInfoResponse response =
                    _restTemplate.getForObject(_serverURL + "/api/v1/services/info", ServiceInfoResponse.class);

            if (response == null) {
                return false;
            }

            // Collects the reported names into a set, dropping nulls.
            final ImmutableSet<String> providedServiceNames = FluentIterable.from(response.getServices())
                                                                            .transform(ExternalServiceInfo.TO_NAME)
                                                                            .filter(Predicates.notNull())
                                                                            .toSet();

            // Extra services do not matter; a server reporting only Document Manager yields false.
            return providedServiceNames.containsAll(REQUIRED_SERVICE_NAMES);
        } catch (final RestClientException e) {
            // Failures are logged at debug level and reported as unavailable rather than thrown.
            LOG.debug("Exception while requesting service information on URL : {} with error {}", _serverURL + "/api/v1/services/info", e.getMessage());

            return false;
        }
    }

}
