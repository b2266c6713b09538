package de.braretix.jdoc.rest.model;

/**
 * Format of a document converted by the document service; its name is the path segment of the content URLs
 * ({@code /content/<documentId>/HTML/...}).
 */
public enum ExternalDocumentType {
    HTML
}
