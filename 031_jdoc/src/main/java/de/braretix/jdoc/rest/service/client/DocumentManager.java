package de.braretix.jdoc.rest.service.client;

import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentInfo;
import de.braretix.jdoc.rest.model.ExternalDocumentType;
import de.braretix.jdoc.rest.model.ExternalTypedInputStream;

import java.net.URL;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.core.io.Resource;

/**
 * Parameters are non-null unless annotated otherwise. Failures surface as
 * DocumentRepositoryAPIException, except in deleteDocuments and isAvailable, which declare none.
 */
@ParametersAreNonnullByDefault
public interface DocumentManager {

    /**
     * Allows to add an new document by uploading the given resource.
     * 
     * Will generate and return a unique document id when completed.
     * @param resource
     * @return
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #getDocument(ExternalDocumentId, ExternalDocumentType)
     */
    @Nonnull
    ExternalDocumentInfo addDocument(Resource resource) throws DocumentRepositoryAPIException;

    /**
     * Allows to add an new document out of a download/external source.
     * 
     * Will generate and return a unique document id when completed.
     * @param filename
     * @param documentLocation
     * @return
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #getDocument(ExternalDocumentId, ExternalDocumentType)
     */
    @Nonnull
    ExternalDocumentInfo addDocument(String filename, URL documentLocation) throws DocumentRepositoryAPIException;

    /**
     * Allows to delete a document for the interface.
     * 
     * @param documentId
     * @throws DocumentRepositoryAPIException 
     */
    void deleteDocument(ExternalDocumentId documentId) throws DocumentRepositoryAPIException;

    /**
     * Allows deletion of multiple documents at once from the interface.
     * 
     * @param documentIds
     */
    void deleteDocuments(Set<ExternalDocumentId> documentIds);

    /**
     * @param documentId
     * @return
     * @throws DocumentRepositoryAPIException 
     */
    @Nonnull
    ExternalDocumentInfo getDocumentInfo(ExternalDocumentId documentId) throws DocumentRepositoryAPIException;

    /**
     * Allows to download the original content related to a previously upload
     * document to the document manager.
     * 
     * @param documentId
     * @param documentType
     * @return returns a close-able stream to consume the content from
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #addDocument(String, URL)
     */
    @Nonnull
    ExternalTypedInputStream getDocument(ExternalDocumentId documentId, ExternalDocumentType documentType) throws DocumentRepositoryAPIException;

    /**
     * Fetches a resource addressed relative to the content of the given document type, under
     * content/{id}/{type}/{relativeResourcePath}. As with getDocument, the caller closes the
     * returned stream.
     */
    @Nonnull
    ExternalTypedInputStream getDocumentResource(ExternalDocumentId documentId, ExternalDocumentType documentType, String relativeResourcePath) throws DocumentRepositoryAPIException;

    /**
     * @return whether the document service is reachable and provides the required services
     */
    boolean isAvailable();
}
