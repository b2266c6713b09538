package de.braretix.jdoc.rest;

/**
 * Paths and form-field names of the document REST API. The fetch templates are built from the
 * PARAM_ constants, so renaming a parameter also renames its placeholder. The resource placeholder
 * carries the pattern .*, so a resource name may span slashes.
 */
public interface JustDocumentsRESTConstants {

  /** The name of the upload file. */
  String PARAM_FILENAME = "filename";

  /** the name of the formdata field with the file. */
  String PARAM_FILE = "file";
  /** the name of the url field. */
  String PARAM_DOCUMENT_URL = "documentUrl";
  /** the name of the document id field. */
  String PARAM_DOCUMENT_ID = "documentId";
  /** the name of the document type field. */
  String PARAM_DOCUMENT_TYPE = "documentType";
  /** the name of the document resource field. */
  String PARAM_DOCUMENT_RESOURCE = "resourceName";



  /** URI component of the document API url. */
  String URL_DOCUMENT_API_V1 = "/api/v1/document";
  /** URI component of the upload API url. */
  String URL_DOCUMENT_API_UPLOAD = "/api/v1/document/upload";
  /** URI component of the download API url. */
  String URL_DOCUMENT_API_DOWNLOAD = "/api/v1/document/download";
  /** URI component of the status API url. */
  String URL_DOCUMENT_API_STATUS = "/api/v1/document/status";
  /** URI component of the delete document API url. */
  String URL_DOCUMENT_API_DOCUMENTS = "/api/v1/documents";
  /** URI component of the delete preview sources API url. */
  String URL_DOCUMENT_API_DELETE_PREVIEW_SOURCES = "/api/v1/documents/deletePreviewSources";
  /** URI component of the fetch API root. */
  String URL_CONTENT = "/content";
  /** URI component of the fetch API url. */
  String URL_DOCUMENT_API_FETCH = URL_CONTENT + "/{" + PARAM_DOCUMENT_ID + "}"
      + "/{" + PARAM_DOCUMENT_TYPE + "}";
  /** URI component of the fetch resource API url. */
  String URL_DOCUMENT_API_FETCH_RESOURCE = URL_CONTENT + "/{"
      + PARAM_DOCUMENT_ID + "}" + "/{" + PARAM_DOCUMENT_TYPE + "}/{"
      + PARAM_DOCUMENT_RESOURCE + ":.*}";
  String URL_SERVICES_API_V1 = "/api/v1/services";
  /**
   * A full literal, not built from URL_SERVICES_API_V1, so both must be changed together.
   */
  String URL_SERVICES_INFO = "/api/v1/services/info";
}
