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
 * Document Repository REST Server Contract access
 */
@ParametersAreNonnullByDefault
public interface DocumentManager {

    /**
     * Indicates the support  of Document Repository Service.
     *  @return boolean result
     */
    boolean isAvailable();

    /**
     * Uploads a document via file.
     *
     * @param resource resource
     * @return {@link ExternalDocumentInfo} information about the added document
     * @throws DocumentRepositoryAPIException if the document could not be added.
     */
    @Nonnull ExternalDocumentInfo addDocument(Resource resource) throws DocumentRepositoryAPIException;

    /**
     * Uploads a document via url.
     *
     * @param filename name of the document
     * @param documentLocation of the document
     * @return {@link ExternalDocumentInfo} information about the added document
     * @throws DocumentRepositoryAPIException if the document could not be added.
     */
    @Nonnull ExternalDocumentInfo addDocument(String filename, URL documentLocation) throws DocumentRepositoryAPIException;

    /**
     * Deletes documents with given documentIds
     *
     * @param documentIds Set with ids of the documents to be deleted
     */
    void deleteDocuments(Set<ExternalDocumentId> documentIds);

    /**
     * Deletes the preview sources
     */
    void deletePreviewSources();

    /**
     * Retrieves detailed information about a single document
     *
     * @param documentId The documentId of the document
     * @return The details of document
     * @throws DocumentRepositoryAPIException if request fails
     */
    @Nonnull ExternalDocumentInfo getDocumentInfo(ExternalDocumentId documentId) throws DocumentRepositoryAPIException;

    /**
     * Fetches the file from Document Repository.
     *
     * @param documentId The documentId of the document
     * @param type  type
     * @return document
     * @throws DocumentRepositoryAPIException if request fails or if document source can't be converted.
     */
    @Nonnull ExternalTypedInputStream getDocument(ExternalDocumentId documentId, ExternalDocumentType type) throws DocumentRepositoryAPIException;

    /**
     * Fetches the file from Document Repository.
     *
     * @param documentId           The documentId of the document
     * @param type                 type
     * @param relativeResourcePath relative path of the resource, i.e. image
     * @return document
     * @throws DocumentRepositoryAPIException if request fails or if document source can't be converted.
     */
    @Nonnull ExternalTypedInputStream getDocumentResource(ExternalDocumentId documentId, ExternalDocumentType type,
                                                        String relativeResourcePath) throws DocumentRepositoryAPIException;

}
