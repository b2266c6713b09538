/*
 * Request body for creating a document under a parent: the parent id, the name and a type. All
 * three are marked required in the JSON and bound through the constructor.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.drive.common.document.model.DocumentId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NewDocument {
    private final DocumentId _parentId;
    private final String _name;
    private final DocumentType _type;

    /**
     * No check beyond Jackson's binding is done here; the name is stored as sent, whether empty or
     * not.
     */
    public NewDocument(
            @JsonProperty(value = "parentId", required = true) final DocumentId parentId,
            @JsonProperty(value = "name", required = true) final String name,
            @JsonProperty(value = "type", required = true) final DocumentType type
    ) {
        _parentId = parentId;
        _name = name;
        _type = type;
    }

    @Nonnull
    public DocumentId getParentId() {
        return _parentId;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public DocumentType getType() {
        return _type;
    }
}
