/*
 * Request body for editing a share: a required name plus three optional maps of members to add,
 * update and delete, each keyed by member and valued by SharePermission. The constructor replaces
 * any absent or null map with an empty immutable map. Callers can therefore iterate every getter
 * without null checks.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ShareEditModel {
    private final String _name;
    private final Map<String, SharePermission> _addedMembers;
    private final Map<String, SharePermission> _updatedMembers;
    /**
     * Even deletions carry a SharePermission per member, as the map type demands.
     */
    private final Map<String, SharePermission> _deletedMembers;

    /**
     * Only "name" is required; any of the three member maps may be left out of the JSON.
     */
    public ShareEditModel(@JsonProperty(value = "name", required = true) final String name,
                          @JsonProperty("addedMembers") @Nullable final Map<String, SharePermission> addedMembers,
                          @JsonProperty("updatedMembers") @Nullable final Map<String, SharePermission> updatedMembers,
                          @JsonProperty("deletedMembers") @Nullable final Map<String, SharePermission> deletedMembers) {
        _name = name;
        // A missing "addedMembers" becomes ImmutableMap.of(), an empty read-only map, while a
        // supplied map is kept as is; the two lines below do the same for the other maps.
        _addedMembers = Optional.<Map<String, SharePermission>>ofNullable(addedMembers).orElse(ImmutableMap.of());
        _updatedMembers = Optional.<Map<String, SharePermission>>ofNullable(updatedMembers).orElse(ImmutableMap.of());
        _deletedMembers = Optional.<Map<String, SharePermission>>ofNullable(deletedMembers).orElse(ImmutableMap.of());
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public Map<String, SharePermission> getAddedMembers() {
        return _addedMembers;
    }

    @Nonnull
    public Map<String, SharePermission> getUpdatedMembers() {
        return _updatedMembers;
    }

    @Nonnull
    public Map<String, SharePermission> getDeletedMembers() {
        return _deletedMembers;
    }

    @Override
    public String toString() {
        // Prints all four fields; maps the client did not send show as {}.
        return MoreObjects.toStringHelper(this)
                .add("name", _name)
                .add("addedMembers", _addedMembers)
                .add("updatedMembers", _updatedMembers)
                .add("deletedMembers", _deletedMembers)
                .toString();
    }
}
