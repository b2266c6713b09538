package de.braretix.jdoc.rest.service.server;

import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.message.CreateDocumentResponse;
import de.braretix.jdoc.rest.model.message.DocumentStatusResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Document Repository Contract definition
 */
public interface DocumentApiController {

    /**
     * The availability check in RESTDocumentManagerImpl looks for this exact string among the
     * names reported by /api/v1/services/info. If it is renamed on only one side, the client
     * treats the server as unavailable.
     */
    String NAME = "Document Manager";


    /**
     * Creates a new document in the repository by uploading it.
     *
     * @param filename    filename of uploaded document (can be null)
     * @param file the uploaded document file
     * @return a document handle for future reference
     * @throws DocumentRepositoryAPIException when the document is not accepted or invalid
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = "/api/v1/document/upload", produces = "application/json")
    CreateDocumentResponse upload(@Nullable @RequestParam(value = "filename") final String filename,
                                  @Nullable @RequestParam(value = "file") final MultipartFile file) throws DocumentRepositoryAPIException;

    /**
     * Creates a new document in the repository by giving a URL to the document.
     *
     * @param filename     filename of the document
     * @param documentUrl  URL of the document
     * @return a document handle for future reference
     * @throws DocumentRepositoryAPIException when the document is not accepted or invalid
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = "/api/v1/document/download", produces = "application/json")
    CreateDocumentResponse download(@Nullable @RequestParam(value = "filename") final String filename,
                                    @Nullable @RequestParam(value = "documentUrl") final String documentUrl) throws DocumentRepositoryAPIException;

    /**
     * Request information about document processing.
     *
     * @param documentId handle of document in the repository.
     * @return information detailed document information
     * @throws DocumentRepositoryAPIException when the document does not exist
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = "/api/v1/document/status", produces = "application/json")
    DocumentStatusResponse status(@Nullable @RequestParam(value = "documentId") final String documentId) throws DocumentRepositoryAPIException;


}
