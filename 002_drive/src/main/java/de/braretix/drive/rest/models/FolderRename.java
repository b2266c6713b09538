/*
 * Request body that holds only the new name for a folder, bound by Jackson.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public record FolderRename(@JsonProperty String name) {
  @JsonProperty
  @Override
  public String name() {
    return name;
  }
}
