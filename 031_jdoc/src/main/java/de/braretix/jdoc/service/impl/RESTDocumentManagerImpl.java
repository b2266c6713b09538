/*
 * Client-side DocumentManager that turns each call into an HTTP request against a configured
 * server base URL. Uploads, URL-based adds, deletes and status queries POST form parameters
 * through a RestTemplate, and a RestClientException from these becomes a
 * DocumentRepositoryAPIException. Both add methods make a second status request so they can return
 * full document info instead of a bare id. Content is read through a plain URLConnection under the
 * content path, and isAvailable checks that the server reports every required service. The base
 * URL and a default template from the factory are fixed in the constructor and shared by all
 * calls.
 */
package de.braretix.jdoc.service.impl;

import static de.braretix.jdoc.rest.model.ExternalDocumentStatus.UNSUPPORTED;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import de.braretix.jdoc.rest.JustDocumentsRESTConstants;
import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentInfo;
import de.braretix.jdoc.rest.model.ExternalDocumentType;
import de.braretix.jdoc.rest.model.ExternalServiceInfo;
import de.braretix.jdoc.rest.model.ExternalTypedInputStream;
import de.braretix.jdoc.rest.model.message.CreateDocumentResponse;
import de.braretix.jdoc.rest.model.message.DeleteDocumentResponse;
import de.braretix.jdoc.rest.model.message.DocumentStatusResponse;
import de.braretix.jdoc.rest.model.message.ServiceInfoResponse;
import de.braretix.jdoc.rest.service.client.DocumentManager;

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
/**
 * Client side document manager talking to the document service via REST.
 */
public class RESTDocumentManagerImpl implements DocumentManager {

    private static final Logger LOG = LoggerFactory.getLogger(RESTDocumentManagerImpl.class);
    /**
     * isAvailable needs both names in the server's service list; "Document Manager" equals
     * DocumentApiController.NAME.
     */
    private static final Set<String> REQUIRED_SERVICE_NAMES = ImmutableSet.of("Document Manager", "Content Repository");

    private final RestTemplateFactory _restTemplateFactory;
    private final RestTemplate _restTemplate;
    /**
     * Paths are concatenated directly onto this base and each path starts with "/", so no
     * separator is added here.
     */
    private final String _serverURL;

    public RESTDocumentManagerImpl(final String serverURL, final RestTemplateFactory restTemplateFactory) {
        _serverURL = serverURL;
        _restTemplateFactory = restTemplateFactory;
        // The default template is built for content length 0, which the factory turns into
        // 10-second connect and read timeouts.
        _restTemplate = restTemplateFactory.getDefaultRestTemplateInstance();
    }

    @Override
    public ExternalDocumentInfo addDocument(final Resource resource) throws DocumentRepositoryAPIException {
        try {
            // Uploads get their own template whose timeouts grow with the resource size, because
            // the default 10 seconds is too short for large bodies.
            final RestTemplate rest = createRestTemplateForContentLength(resource);

            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

            // prepare request data
            params.add(JustDocumentsRESTConstants.PARAM_FILE, resource);
            params.add(JustDocumentsRESTConstants.PARAM_FILENAME, resource.getFilename());

            // A MultiValueMap holding a Resource is written by RestTemplate as a multipart form,
            // with the file and filename as parts.
            final CreateDocumentResponse response = rest.postForObject(_serverURL + JustDocumentsRESTConstants.URL_DOCUMENT_API_UPLOAD, params,
                    CreateDocumentResponse.class);
            // The create response only yields an id, so the info comes from a second status call;
            // a null response gives the UNSUPPORTED placeholder instead.
            return response != null ? getDocumentInfo(response.getDocumentId()) : handleNullResponse();
        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }
    }

    @Nonnull
    private RestTemplate createRestTemplateForContentLength(final Resource resource) {
        try {
            // Reading the length can fail for some resources, which is why IOException is handled
            // here rather than passed on.
            return _restTemplateFactory.createRestTemplateForContentLength(resource.contentLength());
        } catch (final IOException e) {
            LOG.warn("Can't access resources content length, this is odd ... assume a large/unbound resource and continue with that", e);
            // Long.MAX_VALUE makes the factory apply its one-hour upper limit.
            return _restTemplateFactory.createRestTemplateForContentLength(Long.MAX_VALUE);
        }
    }

    @Override
    public ExternalDocumentInfo addDocument(final String filename, final URL documentLocation) throws DocumentRepositoryAPIException {
        try {
            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

            // prepare request data
            params.add(JustDocumentsRESTConstants.PARAM_DOCUMENT_URL, documentLocation.toExternalForm());
            params.add(JustDocumentsRESTConstants.PARAM_FILENAME, filename);

            final CreateDocumentResponse response = _restTemplate.postForObject(_serverURL + JustDocumentsRESTConstants.URL_DOCUMENT_API_DOWNLOAD, params, CreateDocumentResponse.class);
            return response != null ? getDocumentInfo(response.getDocumentId()) : handleNullResponse();
        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }
    }

    public void deleteDocument(final ExternalDocumentId documentId) throws DocumentRepositoryAPIException {
        try {
            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

            // prepare request data
            params.add(JustDocumentsRESTConstants.PARAM_DOCUMENT_ID, documentId.getId());

            // The response body is ignored; failure shows only as a RestClientException.
            _restTemplate.postForObject(_serverURL + JustDocumentsRESTConstants.URL_DOCUMENT_API_DELETE, params, DeleteDocumentResponse.class);
        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }
    }

    @Override
    public void deleteDocuments(final Set<ExternalDocumentId> documentIds) {
        final URI requestUri = URI.create(_serverURL + JustDocumentsRESTConstants.URL_DOCUMENT_API_DOCUMENTS);
        // The id set is sent as the body of a DELETE request; a RestClientException is not wrapped
        // here and reaches the caller unchecked.
        final RequestEntity<Set<ExternalDocumentId>> requestEntity = new RequestEntity<Set<ExternalDocumentId>>(documentIds, HttpMethod.DELETE, requestUri);
        _restTemplate.exchange(requestEntity, Void.class);
    }

    @Override
    public void deletePreviewSources() {
        final RestTemplate judoDeletePreviewSourcesRestTemplate = _restTemplateFactory.createRestTemplateWithTimeout(120);
        judoDeletePreviewSourcesRestTemplate.delete(_serverURL + JustDocumentsRESTConstants.URL_DOCUMENT_API_DOCUMENTS + "/deletePreviewSources");
    }

    @Override
    public ExternalDocumentInfo getDocumentInfo(@Nullable final ExternalDocumentId documentId) throws DocumentRepositoryAPIException {
        // A missing id returns the UNSUPPORTED placeholder without contacting the server, which
        // also covers a create response that carried no id.
        if (documentId == null || documentId.getId() == null) {
            return new ExternalDocumentInfo(new ExternalDocumentId(null), UNSUPPORTED, UNSUPPORTED, UNSUPPORTED);
        }

        final String id = documentId.getId();

        try {
            final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

            // prepare request data
            params.add(JustDocumentsRESTConstants.PARAM_DOCUMENT_ID, id);

            final DocumentStatusResponse response = _restTemplate.postForObject(_serverURL + JustDocumentsRESTConstants.URL_DOCUMENT_API_STATUS, params,
                    DocumentStatusResponse.class);

            return response != null ? ExternalDocumentInfo.from(response) : handleNullResponse();
        } catch (final RestClientException hsce) {
            throw new DocumentRepositoryAPIException(hsce);
        }
    }

    @Nonnull
    private ExternalDocumentInfo handleNullResponse() {
        // The placeholder has a null id and all three statuses set to UNSUPPORTED, so callers get
        // a non-null result instead of an exception.
        LOG.warn("No response retrieved. Handling document as unsupported.");
        return new ExternalDocumentInfo(new ExternalDocumentId(null), UNSUPPORTED, UNSUPPORTED, UNSUPPORTED);
    }

    @Override
    public ExternalTypedInputStream getDocument(final ExternalDocumentId documentId, final ExternalDocumentType type) throws DocumentRepositoryAPIException {
        // Builds "/{id}/{type}" from the id and the string form of the type, matching the server's
        // fetch path under the content prefix.
        return fetchContent("/" + documentId.getId() + "/" + type);
    }

    @Override
    public ExternalTypedInputStream getDocumentResource(final ExternalDocumentId documentId, final ExternalDocumentType type,
            final String relativeResourcePath) throws DocumentRepositoryAPIException {
        // The resource path is appended as given, so for id abc and path img/a.png the target ends
        // in "/abc/{type}/img/a.png".
        return fetchContent("/" + documentId.getId() + "/" + type + "/" + relativeResourcePath);
    }

    @Nonnull
    private ExternalTypedInputStream fetchContent(final String target) throws DocumentRepositoryAPIException {
        try {
            final URL url = new URL(_serverURL + JustDocumentsRESTConstants.URL_CONTENT + target);
            // The connection is handed on unread so the returned stream can be consumed and then
            // closed by the caller.
            final URLConnection connection = url.openConnection();
            return ExternalTypedInputStream.from(connection);
        } catch (final MalformedURLException e) {
            throw new DocumentRepositoryAPIException("Target URL is invalid : " + target, e);
        } catch (final IOException e) {
            throw new DocumentRepositoryAPIException("Error fetching document from : " + target, e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            final ServiceInfoResponse response = _restTemplate.getForObject(_serverURL + JustDocumentsRESTConstants.URL_SERVICES_INFO,
                    ServiceInfoResponse.class);
            // A null body counts as the service being unavailable.
            if (response == null) {
                return false;
            }

            // Null names are dropped before building the set; extra services the server reports
            // are ignored.
            final ImmutableSet<String> providedServiceNames = FluentIterable.from(response.getServices()).transform(ExternalServiceInfo.TO_NAME)
                    .filter(Predicates.notNull()).toSet();

            return providedServiceNames.containsAll(REQUIRED_SERVICE_NAMES);
        } catch (final RestClientException e) {
            // Request failures are logged at debug level and reported as unavailable rather than
            // thrown.
            LOG.debug("Exception while requesting service information on URL : {} with error {}", _serverURL + JustDocumentsRESTConstants.URL_SERVICES_INFO, e.getMessage());
            return false;
        }
    }
}
