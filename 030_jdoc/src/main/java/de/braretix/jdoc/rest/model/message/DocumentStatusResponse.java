/*
 * Reports a document's id with the status of its original, PDF and HTML forms, as read by Jackson
 * from a JSON status body. ExternalDocumentInfo.from turns it into an info object, copying all
 * four values and requiring the id to be present.
 */
package de.braretix.jdoc.rest.model.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentStatus;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

public class DocumentStatusResponse extends AbstractDocumentResponse {
  private final ExternalDocumentStatus _documentStatus;
  private final ExternalDocumentStatus _pdfStatus;
  private final ExternalDocumentStatus _htmlStatus;

  /**
   * The JSON property documentStatus fills the originalStatus parameter, which is stored and
   * returned as the document status; none of the statuses is checked for null here.
   */
  @JsonCreator
  @ParametersAreNonnullByDefault
  public DocumentStatusResponse(
      @JsonProperty("documentId") final ExternalDocumentId documentId,
      @JsonProperty("documentStatus") final ExternalDocumentStatus originalStatus,
      @JsonProperty("pdfStatus") final ExternalDocumentStatus pdfStatus,
      @JsonProperty("htmlStatus") final ExternalDocumentStatus htmlStatus) {
    super(documentId);
    _documentStatus = originalStatus;
    _pdfStatus = pdfStatus;
    _htmlStatus = htmlStatus;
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
