/*
 * Holds a document's identifier together with the processing status of its original, its PDF
 * conversion and its HTML conversion. Instances come either from JSON through the annotated
 * constructor or from a DocumentStatusResponse through from, which copies the same four values
 * across.
 */
package de.braretix.jdoc.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.jdoc.rest.model.message.DocumentStatusResponse;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ExternalDocumentInfo {
  /** Document identifier. */
  private final ExternalDocumentId _documentId;
  /** Status of original document. */
  private final ExternalDocumentStatus _documentStatus;
  /** Status of converted PDF. */
  private final ExternalDocumentStatus _pdfStatus;
  /** Status of converted HTML. */
  private final ExternalDocumentStatus _htmlStatus;

  /**
   * The JSON property documentStatus feeds the originalStatus parameter, and no argument is
   * checked here, so any of the four may be stored as null.
   */
  @JsonCreator
  public ExternalDocumentInfo(
      @JsonProperty("documentId") final ExternalDocumentId documentId,
      @JsonProperty("documentStatus") final ExternalDocumentStatus originalStatus,
      @JsonProperty("pdfStatus") final ExternalDocumentStatus pdfStatus,
      @JsonProperty("htmlStatus") final ExternalDocumentStatus htmlStatus) {
    _documentId = documentId;
    _documentStatus = originalStatus;
    _pdfStatus = pdfStatus;
    _htmlStatus = htmlStatus;
  }

  @Nonnull
  public static ExternalDocumentInfo from(final DocumentStatusResponse response) {
    final ExternalDocumentId documentId = response.getDocumentId();
    // Only the id is checked: a response without one is rejected with IllegalArgumentException,
    // while the three statuses are copied as they are, null included.
    if (documentId == null)
      throw new IllegalArgumentException(
          "documentId in DocumentStatusResponse must not be null!");
    return new ExternalDocumentInfo(documentId,
        response.getDocumentStatus(),
        response.getPdfStatus(),
        response.getHtmlStatus());
  }

  @Nonnull
  public ExternalDocumentId getDocumentId() {
    return _documentId;
  }

  @Nonnull
  public ExternalDocumentStatus getDocumentStatus() {
    return _documentStatus;
  }

  @Nonnull
  public ExternalDocumentStatus getPdfStatus() {
    return _pdfStatus;
  }

  @Nonnull
  public ExternalDocumentStatus getHtmlStatus() {
    return _htmlStatus;
  }
}
