/*
 * Common type for everything a DocumentList can hold. Jackson writes and reads a documentType
 * property whose value FOLDER, FILE or MICROBLOG picks Folder, File or MicroblogEntry, and Swagger
 * documents the same discriminator.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModel;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY, property = "documentType")
@JsonSubTypes({
        // A new entry type must be listed both here and in the ApiModel subTypes to keep the JSON
        // and the API docs in step.
        @JsonSubTypes.Type(value = Folder.class, name = "FOLDER"),
        @JsonSubTypes.Type(value = File.class, name = "FILE"),
        @JsonSubTypes.Type(value = MicroblogEntry.class, name = "MICROBLOG")})
@ApiModel(discriminator = "documentType",
        subTypes = {File.class, Folder.class, MicroblogEntry.class})
public interface DocumentListEntry {
}
