/*
 * Collects the request parameter names and URL paths of the document REST API. Paths are built by
 * appending segments to shared prefixes, so changing a prefix moves every path derived from it.
 */
package de.braretix.jdoc.rest;

/**
 * Bundes some Constants used within the REST API.
 *
 */
public interface JustDocumentsRESTConstants {
   /**
    * These names must match on client and server, whether they are sent as form fields or used as
    * path variables.
    */
   public static final String PARAM_FILENAME = "filename";
   public static final String PARAM_FILE = "file";
   public static final String PARAM_DOCUMENT_URL = "documentUrl";
   public static final String PARAM_DOCUMENT_ID = "documentId";
   public static final String PARAM_DOCUMENT_TYPE = "documentType";
   public static final String PARAM_DOCUMENT_RESOURCE = "resourceName";

   public static final String URL_DOCUMENT_API_V1 = "/api/v1/document";
   public static final String URL_DOCUMENT_API_UPLOAD = URL_DOCUMENT_API_V1 + "/upload";
   public static final String URL_DOCUMENT_API_DOWNLOAD = URL_DOCUMENT_API_V1 + "/download";
   public static final String URL_DOCUMENT_API_STATUS = URL_DOCUMENT_API_V1 + "/status";
   public static final String URL_DOCUMENT_API_DELETE = URL_DOCUMENT_API_V1 + "/delete";
   public static final String URL_CONTENT = "/content";
   public static final String URL_DOCUMENT_API_FETCH = URL_CONTENT + "/{" + PARAM_DOCUMENT_ID + "}/{" + PARAM_DOCUMENT_TYPE + "}";
   /**
    * The :.* suffix lets resourceName match the whole rest of the path, slashes included, so a
    * nested path such as img/a.png stays in one variable.
    */
   public static final String URL_DOCUMENT_API_FETCH_RESOURCE = URL_CONTENT + "/{" + PARAM_DOCUMENT_ID + "}/{" + PARAM_DOCUMENT_TYPE + "}/{"
         + PARAM_DOCUMENT_RESOURCE + ":.*}";

   public static final String URL_SERVICES_API_V1 = "/api/v1/services";
   public static final String URL_SERVICES_INFO = URL_SERVICES_API_V1 + "/info";
}
