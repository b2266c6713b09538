/*
 * Response message whose only content is the documentId property, passed to the base class. Its
 * own JsonCreator constructor lets Jackson build this concrete type.
 */
package de.braretix.jdoc.rest.model.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.jdoc.rest.model.ExternalDocumentId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class CreateDocumentResponse extends AbstractDocumentResponse {

  @JsonCreator
  public CreateDocumentResponse(@JsonProperty("documentId") final ExternalDocumentId documentId) {
    super(documentId);
  }

}
