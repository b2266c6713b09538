/*
 * Request body for creating a public link. The expiration date and the password may both be left
 * out, in which case the component is null.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record PublicLinkCreate(
    @JsonProperty("expirationDate") @Nullable Instant expirationDate,
    @JsonProperty("password") @Nullable String password) {
  @Override
  @JsonProperty("expirationDate")
  public @Nullable Instant expirationDate() {
    return expirationDate;
  }

  @Override
  @JsonProperty("password")
  public @Nullable String password() {
    return password;
  }
}
