package de.braretix.jdoc.rest.service.server;

import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.ExternalDocumentType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * jdoc Content Repository Contract definition
 */

public interface DocumentViewController {

    /**
     * Also required verbatim by the availability check. A server that reports only the Document
     * Manager name still counts as unavailable.
     */
    String NAME = "Content Repository";
    /**
     * Not part of the availability check, which compares service names only.
     */
    String VERSION = "1.0";

    /**
     * Returns a document from the document repository
     * @param documentId    the document Id
     * @param documentType  the type of the requested document
     * @return  the main document as a stream
     */
    @Nonnull
    @RequestMapping(value = "/content/{documentId}/{documentType}", produces = "*/*")
    ResponseEntity<Resource> fetch(@Nullable @PathVariable("documentId") String documentId,
                                   @Nullable @PathVariable("documentType") ExternalDocumentType documentType) throws DocumentRepositoryAPIException;

    /**
     * Returns a resource of a document
     * @param documentId    the document Id
     * @param documentType  the type of the document
     * @param resourceName  the name of the resource (i.e. image, style, sound,...)
     * @return  the resource as a stream
     */
    @Nonnull
    @RequestMapping(value = "/content/{documentId}/{documentType}/{resourceName:.*}", produces = "*/*")
    ResponseEntity<Resource> fetchResources(@Nullable @PathVariable("documentId") String documentId,
                                            @Nullable @PathVariable("documentType") ExternalDocumentType documentType,
                                            @Nullable @PathVariable("resourceName") String resourceName) throws DocumentRepositoryAPIException;
}
