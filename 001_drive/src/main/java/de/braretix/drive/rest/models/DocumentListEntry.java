package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonTypeInfo(use = Id.NAME, include = As.PROPERTY, property = "documentType")
@JsonSubTypes({ @Type(value = Folder.class, name = "FOLDER"), @Type(value = File.class, name = "FILE"),
		@Type(value = MicroblogEntry.class, name = "MICROBLOG") })
@Schema(discriminatorProperty = "documentType", subTypes = { File.class, Folder.class, MicroblogEntry.class })
public interface DocumentListEntry {
}
