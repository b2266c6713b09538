/*
 * Request body for changing a file. Jackson builds it through the annotated constructor, and any
 * of the three properties may be left out.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Update of a file's name, description and tags.
 */
@ParametersAreNonnullByDefault
public class FileUpdate {
    private final String _name;
    private final String _description;
    private final String _tags;

    /**
     * A missing property arrives as null, so null and an empty string are different inputs for
     * callers to tell apart.
     */
    public FileUpdate(@JsonProperty(value = "name", required = false) @Nullable String name,
            @JsonProperty(value = "description", required = false) @Nullable String description,
            @JsonProperty(value = "tags", required = false) @Nullable String tags) {
        super();
        _name = name;
        _description = description;
        _tags = tags;
    }

    @CheckForNull
    public String getName() {
        return _name;
    }

    @CheckForNull
    public String getDescription() {
        return _description;
    }

    @CheckForNull
    public String getTags() {
        return _tags;
    }

    /**
     * Prints all three values and shows an absent one as, for example, name=null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", _name).add("description", _description)
                .add("tags", _tags).toString();
    }
}
