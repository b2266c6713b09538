/*
 * Names of request parameters and URL paths shared by the REST client and the server-side
 * controller, so that both sides build and map the same endpoints and form fields.
 */
package de.braretix.jdoc.rest;

public interface JustDocumentsRESTConstants {

    String PARAM_FILENAME = "filename";
    String PARAM_FILE = "file";
    String PARAM_DOCUMENT_URL = "documentUrl";
    
    String PARAM_DOCUMENT_ID = "documentId";
    String PARAM_DOCUMENT_TYPE = "documentType";
    String PARAM_DOCUMENT_RESOURCE = "resourceName";

    String URL_DOCUMENT_API_V1 = "/api/v1/document";
    String URL_DOCUMENT_API_UPLOAD = URL_DOCUMENT_API_V1 + "/upload";
    String URL_DOCUMENT_API_DOWNLOAD = URL_DOCUMENT_API_V1 + "/download";
    String URL_DOCUMENT_API_STATUS = URL_DOCUMENT_API_V1 + "/status";
    String URL_DOCUMENT_API_DELETE = URL_DOCUMENT_API_V1 + "/delete";
    String URL_DOCUMENT_API_DOCUMENTS = "/api/v1/documents";
    String URL_CONTENT = "/content";
    /**
     * The client fills these two variables by appending "/" + id + "/" + type to the content path.
     */
    String URL_DOCUMENT_API_FETCH = URL_CONTENT + "/{documentId}/{documentType}";
    /**
     * The .* pattern puts no character restriction on the resource name variable.
     */
    String URL_DOCUMENT_API_FETCH_RESOURCE = URL_DOCUMENT_API_FETCH + "/{resourceName:.*}";
    
    String URL_SERVICES_API_V1 = "/api/v1/services";
    String URL_SERVICES_INFO = URL_SERVICES_API_V1 + "/info";

}
