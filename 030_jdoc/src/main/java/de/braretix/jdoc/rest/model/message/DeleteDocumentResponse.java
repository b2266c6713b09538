/*
 * Response message carrying only a document id, held by the base class; Jackson builds it from the
 * documentId property.
 */
package de.braretix.jdoc.rest.model.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.jdoc.rest.model.ExternalDocumentId;

import javax.annotation.Nonnull;

public class DeleteDocumentResponse extends AbstractDocumentResponse {

  @JsonCreator
  public DeleteDocumentResponse(@JsonProperty("documentId") @Nonnull final ExternalDocumentId documentId) {
    super(documentId);
  }

}
