/*
 * Carries the text of an error message, which Jackson reads from the message property of a JSON
 * error body and which is exposed unchanged.
 */
package de.braretix.jdoc.rest.model.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

public class BasicErrorResponse {

  private final String _message;

  @JsonCreator
  public BasicErrorResponse(@JsonProperty("message") @Nonnull final String message) {
    _message = message;
  }

  @Nonnull
  public String getMessage() {
    return _message;
  }
}
