/*
 * Implements the document manager by calling a remote document service over HTTP at a fixed base
 * URL. Uploads and URL imports post form data and then ask the status endpoint for the new
 * document's info, so each add costs two requests. Status and delete requests post form parameters
 * through the shared default RestTemplate, while content is streamed through a plain
 * URLConnection. Spring client errors are wrapped in DocumentRepositoryAPIException, and an empty
 * response body becomes an info marked unsupported with a null id.
 */
package de.braretix.jdoc.service.impl;

import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_DOCUMENT_ID;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_DOCUMENT_URL;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_FILE;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_FILENAME;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.URL_CONTENT;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.URL_DOCUMENT_API_DELETE;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.URL_DOCUMENT_API_DOWNLOAD;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.URL_DOCUMENT_API_STATUS;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.URL_DOCUMENT_API_UPLOAD;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.URL_SERVICES_INFO;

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
import de.braretix.jdoc.rest.model.message.DeleteDocumentResponse;
import de.braretix.jdoc.rest.model.message.DocumentStatusResponse;
import de.braretix.jdoc.rest.model.message.ServiceInfoResponse;
import de.braretix.jdoc.rest.service.client.DocumentManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A Remote Manager for Documents.
 *
 */
@ParametersAreNonnullByDefault
public class RESTDocumentManagerImpl implements DocumentManager {
	/** The Logger. */
	private static final Logger LOG = LoggerFactory.getLogger(RESTDocumentManagerImpl.class);
	/**
	 * isAvailable returns true only when the service list names both of these. Any extra services
	 * are ignored.
	 */
	private static final Set<String> REQUIRED_SERVICE_NAMES = ImmutableSet.of("Document Manager", "Content Repository");
	/**
	 * Kept so that each upload can get its own template, sized from the resource's content length.
	 */
	private final RestTemplateFactory _restTemplateFactory;
	/**
	 * Taken once from the factory at construction and reused for every call except uploads.
	 */
	private final RestTemplate _restTemplate;
	private final String _serverURL;

	/**
	 * Creates a new document manager that will connect to the given url, using rest templates from the provided factory.
	 * 
	 * @param serverURL
	 *          The url of the document service endpoint.
	 * @param restTemplateFactory
	 *          The factory providing the rest templates to use.
	 */
	public RESTDocumentManagerImpl(final String serverURL, final RestTemplateFactory restTemplateFactory) {
		_serverURL = serverURL;
		_restTemplateFactory = restTemplateFactory;
		_restTemplate = restTemplateFactory.getDefaultRestTemplateInstance();
	}

	@Override
	public ExternalDocumentInfo addDocument(final Resource resource) throws DocumentRepositoryAPIException {
		try {
			// A fresh template is chosen for each upload from the resource's length. See
			// createRestTemplateForContentLength for what happens when the length can't be read.
			final RestTemplate rest = createRestTemplateForContentLength(resource);
			final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			params.add(PARAM_FILE, resource);
			params.add(PARAM_FILENAME, resource.getFilename());
			// Because the map holds a Resource, Spring's form converter sends it as multipart
			// data. Only the id is read from the reply, and the full info comes from a second
			// request to the status endpoint.
			final CreateDocumentResponse response = rest.postForObject(_serverURL + URL_DOCUMENT_API_UPLOAD, params, CreateDocumentResponse.class);
			return response != null
					? getDocumentInfo(response.getDocumentId())
					: handleNullResponse();
		} catch (final RestClientException hsce) {
			throw new DocumentRepositoryAPIException(hsce);
		}
	}

	@Nonnull
	private RestTemplate createRestTemplateForContentLength(Resource resource) {
		try {
			return _restTemplateFactory.createRestTemplateForContentLength(resource.contentLength());
		} catch (IOException e) {
			LOG.warn("Can't access resources content length, this is odd ... assume a large/unbound resource and continue with that", e);
			// Long.MAX_VALUE treats an unreadable length as the largest possible size, so the
			// upload still goes ahead instead of failing.
			return _restTemplateFactory.createRestTemplateForContentLength(Long.MAX_VALUE);			
		}
	}

	@Override
	public ExternalDocumentInfo addDocument(final String filename, final URL documentLocation) throws DocumentRepositoryAPIException {
		try {
			final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			params.add(PARAM_DOCUMENT_URL, documentLocation.toExternalForm());
			params.add(PARAM_FILENAME, filename);
			// No content is sent here, only the location in external form and the file name. The
			// id in the reply is then resolved through getDocumentInfo, as for an upload.
			final CreateDocumentResponse response = _restTemplate.postForObject(_serverURL + URL_DOCUMENT_API_DOWNLOAD, params, CreateDocumentResponse.class);
			return response != null
					? getDocumentInfo(response.getDocumentId())
					: handleNullResponse();
		} catch (final RestClientException hsce) {
			throw new DocumentRepositoryAPIException(hsce);
		}
	}

	@Override
	public void deleteDocument(final ExternalDocumentId documentId) throws DocumentRepositoryAPIException {
		try {
			final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			params.add(PARAM_DOCUMENT_ID, documentId.getId());
			// The response body is parsed but discarded, so failure shows only as a
			// RestClientException.
			_restTemplate.postForObject(_serverURL + URL_DOCUMENT_API_DELETE, params, DeleteDocumentResponse.class);
		} catch (final RestClientException hsce) {
			throw new DocumentRepositoryAPIException(hsce);
		}
	}

	@Override
	public ExternalDocumentInfo getDocumentInfo(@Nullable final ExternalDocumentId documentId)
			throws DocumentRepositoryAPIException {
		// A missing id returns an all-UNSUPPORTED info without contacting the server. addDocument
		// also gets this result when the create response carries a null id object.
		if (documentId == null || documentId.getId() == null) {
			return new ExternalDocumentInfo(new ExternalDocumentId(null), ExternalDocumentStatus.UNSUPPORTED,
					ExternalDocumentStatus.UNSUPPORTED, ExternalDocumentStatus.UNSUPPORTED);
		}
		final String id = documentId.getId();
		try {
			final MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			params.add(PARAM_DOCUMENT_ID, id);
			final DocumentStatusResponse response = _restTemplate.postForObject(_serverURL + URL_DOCUMENT_API_STATUS, params, DocumentStatusResponse.class);
			// A null body goes to handleNullResponse and is not treated as an error.
			return response != null
					? ExternalDocumentInfo.from(response)
					: handleNullResponse();
		} catch (final RestClientException hsce) {
			throw new DocumentRepositoryAPIException(hsce);
		}
	}

	@Nonnull
	private ExternalDocumentInfo handleNullResponse() {
		LOG.warn("No response retrieved. Handling document as unsupported.");
		return new ExternalDocumentInfo(new ExternalDocumentId(null), ExternalDocumentStatus.UNSUPPORTED,
				ExternalDocumentStatus.UNSUPPORTED, ExternalDocumentStatus.UNSUPPORTED);
	}

	@Override
	public ExternalTypedInputStream getDocument(final ExternalDocumentId documentId, final ExternalDocumentType type)
			throws DocumentRepositoryAPIException {

		// Builds the path /{id}/{type} under the content root from the id and the type's string
		// form, both inserted as they are.
		return fetchContent("/" + documentId.getId() + "/" + type);
	}

	@Override
	public ExternalTypedInputStream getDocumentResource(ExternalDocumentId documentId,
	      ExternalDocumentType type, String relativeResourcePath) throws DocumentRepositoryAPIException {
		// The relative path is appended unchanged, so it may contain slashes, which the
		// resourceName pattern accepts.
		return fetchContent("/" + documentId.getId() + "/" + type + "/" + relativeResourcePath);
	}

	@Nonnull
	private ExternalTypedInputStream fetchContent(String target) throws DocumentRepositoryAPIException {
		try {
			// Content is read through java.net rather than the RestTemplate, so Spring's error
			// wrapping and the size-based templates don't apply here.
			URL url = new URL(_serverURL + URL_CONTENT + target);
			URLConnection connection = url.openConnection();
			return ExternalTypedInputStream.from(connection);
		} catch (MalformedURLException e) {
			throw new DocumentRepositoryAPIException("Target URL is invalid : " + target, e);
		} catch (IOException e) {
			throw new DocumentRepositoryAPIException("Error fetching document from : " + target, e);
		}
	}

	@Override
	public boolean isAvailable() {
		try {
			ServiceInfoResponse response = _restTemplate.getForObject(_serverURL + URL_SERVICES_INFO, ServiceInfoResponse.class);
			if (response == null) {
				return false;
			}
			// Null names are dropped before the set is built, since Guava's ImmutableSet rejects
			// null elements.
			ImmutableSet<String> providedServiceNames = FluentIterable
						.from(response.getServices())
						.transform(ExternalServiceInfo.TO_NAME)
						.filter(Predicates.notNull())
						.toSet();
			return providedServiceNames.containsAll(REQUIRED_SERVICE_NAMES);
		} catch (RestClientException e) {
			// Any client error, including a refused connection, counts as unavailable and is
			// logged only at debug level with its message.
			LOG.debug("Exception while requesting service information on URL : {} with error {}", _serverURL + URL_SERVICES_INFO, e.getMessage());
			return false;
		}
	}

}
