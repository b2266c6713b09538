/*
 * Request body for creating a share: a required name and a required map from member key to the
 * SharePermission that member receives. Jackson fills it through the constructor.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ShareCreateModel {
    private final String _name;
    private final Map<String, SharePermission> _members;

    /**
     * The members map is stored exactly as Jackson built it, and getMembers returns that same
     * reference.
     */
    public ShareCreateModel(@JsonProperty(value = "name", required = true) final String name,
                            @JsonProperty(value = "members", required = true) final Map<String, SharePermission> members) {
        _name = name;
        _members = members;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public Map<String, SharePermission> getMembers() {
        return _members;
    }

    @Override
    public String toString() {
        // Prints the name and the whole members map, for example name=Team, members={alice=write}.
        return MoreObjects.toStringHelper(this).add("name", _name).add("members", _members).toString();
    }
}
