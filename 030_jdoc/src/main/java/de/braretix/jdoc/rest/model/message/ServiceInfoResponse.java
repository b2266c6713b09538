/*
 * Wraps a list of service descriptions, which Jackson builds from the services array of a JSON
 * body.
 */
package de.braretix.jdoc.rest.model.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.jdoc.rest.model.ExternalServiceInfo;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

public class ServiceInfoResponse {
  private final List<ExternalServiceInfo> _services;

  @JsonCreator
  @ParametersAreNonnullByDefault
  public ServiceInfoResponse(
      @JsonProperty("services") final List<ExternalServiceInfo> services) {
    // The list is stored as given, not copied, so changes the caller makes to it show through
    // getServices.
    _services = services;
  }

  @Nonnull
  public List<ExternalServiceInfo> getServices() {
    return _services;
  }
}
