/*
 * Base for response messages that carry the id of the document they concern. Jackson fills the id
 * from the documentId property, and subclasses add further fields.
 */
package de.braretix.jdoc.rest.model.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.jdoc.rest.model.ExternalDocumentId;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractDocumentResponse {
  private final ExternalDocumentId _documentId;

  @JsonCreator
  public AbstractDocumentResponse(
      @JsonProperty("documentId") final ExternalDocumentId documentId) {
    _documentId = documentId;
  }

  /**
   * Returns null if no id was supplied.
   */
  @CheckForNull
  public ExternalDocumentId getDocumentId() {
    return _documentId;
  }
}
