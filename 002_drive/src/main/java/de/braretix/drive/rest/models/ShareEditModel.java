/*
 * Request body for editing a share: a required name plus three maps from member key to
 * SharePermission, one each for added, updated and removed members. A map missing from the JSON
 * becomes empty, so callers can iterate all three without null checks. toString lists every field
 * for logging.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public class ShareEditModel {

  private final String _name;
  private final Map<String, SharePermission> _addedMembers;
  private final Map<String, SharePermission> _updatedMembers;
  private final Map<String, SharePermission> _deletedMembers;

  public ShareEditModel(
      @JsonProperty(value = "name", required = true) final String name,
      @JsonProperty("addedMembers") final Map<String, SharePermission> addedMembers,
      @JsonProperty("updatedMembers") final Map<String, SharePermission> updatedMembers,
      @JsonProperty("deletedMembers") final Map<String, SharePermission> deletedMembers) {
    _name = name;
    // Jackson passes null for an absent property, so a body of only {"name":"x"} yields three
    // empty immutable maps. A supplied map is stored as given.
    _addedMembers = Optional.ofNullable(addedMembers).orElse(ImmutableMap.of());
    _updatedMembers = Optional.ofNullable(updatedMembers).orElse(ImmutableMap.of());
    _deletedMembers = Optional.ofNullable(deletedMembers).orElse(ImmutableMap.of());
  }

  public String getName() {
    return _name;
  }

  public Map<String, SharePermission> getAddedMembers() {
    return _addedMembers;
  }

  public Map<String, SharePermission> getUpdatedMembers() {
    return _updatedMembers;
  }

  public Map<String, SharePermission> getDeletedMembers() {
    return _deletedMembers;
  }

  /**
   * Prints the map contents too, so large edits produce long log lines.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", _name)
        .add("addedMembers", _addedMembers)
        .add("updatedMembers", _updatedMembers)
        .add("deletedMembers", _deletedMembers)
        .toString();
  }

}
