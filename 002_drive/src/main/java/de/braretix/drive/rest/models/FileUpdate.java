/*
 * Partial update body for a file. Jackson fills name and tags through the annotated constructor,
 * and a field that is left out stays null.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import org.jspecify.annotations.Nullable;

public class FileUpdate {

  private final @Nullable String _name;
  private final @Nullable String _tags;

  public FileUpdate(
      @JsonProperty(value = "name", required = false) final @Nullable String name,
      @JsonProperty(value = "tags", required = false) final @Nullable String tags) {
    _name = name;
    _tags = tags;
  }

  public @Nullable String getName() {
    return _name;
  }

  public @Nullable String getTags() {
    return _tags;
  }

  /**
   * Guava's helper prints both fields, nulls included, in the form FileUpdate{name=..., tags=...}.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("name", _name).add("tags", _tags).toString();
  }
}
