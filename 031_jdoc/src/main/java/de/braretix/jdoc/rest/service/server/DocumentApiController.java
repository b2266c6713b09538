package de.braretix.jdoc.rest.service.server;

import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_DOCUMENT_ID;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_DOCUMENT_URL;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_FILE;
import static de.braretix.jdoc.rest.JustDocumentsRESTConstants.PARAM_FILENAME;

import de.braretix.jdoc.rest.JustDocumentsRESTConstants;
import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.message.CreateDocumentResponse;
import de.braretix.jdoc.rest.model.message.DeleteDocumentResponse;
import de.braretix.jdoc.rest.model.message.DocumentStatusResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Implement to expose the available Document API as a REST service.
 */
public interface DocumentApiController {

    String NAME = "Document Manager";
    /**
     * The availability check compares only NAME, never VERSION.
     */
    String VERSION = "1.0";

    /**
     * Creates a new document into the system.
     * 
     * @param filename
     * @param file
     * @return
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #status(String)
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = JustDocumentsRESTConstants.URL_DOCUMENT_API_UPLOAD, produces = MediaType.APPLICATION_JSON_VALUE)
    CreateDocumentResponse upload(
            @Nullable @RequestParam(PARAM_FILENAME) String filename,
            @Nullable @RequestParam(PARAM_FILE) MultipartFile file
    ) throws DocumentRepositoryAPIException;

    /**
     * Creates a new document into the system.
     * 
     * In this method the contents to be added to the file repository are
     * retrieved from the designated location. It is expected usually that both
     * this service and the file repository provider can access the stored
     * resources.
     * 
     * @param filename
     * @param documentUrl
     * @return
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #status(String)
     * @see #upload(String, MultipartFile)
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = JustDocumentsRESTConstants.URL_DOCUMENT_API_DOWNLOAD, produces = MediaType.APPLICATION_JSON_VALUE)
    CreateDocumentResponse download(
            @Nullable @RequestParam(PARAM_FILENAME) String filename,
            @Nullable @RequestParam(PARAM_DOCUMENT_URL) String documentUrl
    ) throws DocumentRepositoryAPIException;

    /**
     * Allows retrieval of the status of the document. Several content formats
     * may be available depending on actual configuration.
     * 
     * @param documentId
     * @return
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #upload(String, MultipartFile)
     * @see #download(String, String)
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = JustDocumentsRESTConstants.URL_DOCUMENT_API_STATUS, produces = MediaType.APPLICATION_JSON_VALUE)
    DocumentStatusResponse status(@Nullable @RequestParam(PARAM_DOCUMENT_ID) String documentId) throws DocumentRepositoryAPIException;

    /**
     * Allows to delete a previously added document.
     * 
     * @param documentId
     * @return
     * @throws DocumentRepositoryAPIException 
     * 
     * @see #upload(String, MultipartFile)
     * @see #download(String, String)
     */
    @Nonnull
    @ResponseBody
    @RequestMapping(value = JustDocumentsRESTConstants.URL_DOCUMENT_API_DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    DeleteDocumentResponse delete(@Nullable @RequestParam(PARAM_DOCUMENT_ID) String documentId) throws DocumentRepositoryAPIException;
    
}
