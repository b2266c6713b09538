/*
 * Request body for changing a public link's expiry and password. Unlike PublicLinkCreate,
 * expirationDate is declared required on both the component and the accessor, while its type still
 * allows null.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record PublicLinkUpdate(
    @JsonProperty(value = "expirationDate", required = true) @Nullable Instant expirationDate,
    @JsonProperty("password") @Nullable String password) {
  @Override
  @JsonProperty(value = "expirationDate", required = true)
  public @Nullable Instant expirationDate() {
    return expirationDate;
  }

  @Override
  @JsonProperty("password")
  public @Nullable String password() {
    return password;
  }
}
