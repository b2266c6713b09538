/*
 * Polymorphic JSON type for list entries. Jackson writes a "documentType" property whose value
 * FOLDER or FILE selects Folder or File when reading. The Swagger schema declares the same
 * discriminator, so the published API lists the same two subtypes.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jspecify.annotations.Nullable;

@ParametersAreNonnullByDefault
@JsonTypeInfo(use = Id.NAME, include = As.PROPERTY, property = "documentType")
@JsonSubTypes({ @Type(value = Folder.class, name = "FOLDER"), @Type(value = File.class, name = "FILE") })
@Schema(discriminatorProperty = "documentType", subTypes = { File.class, Folder.class })
public interface DocumentListEntry {
	DocumentId getId();

	DocumentVersionId getVersionId();

	String getName();

	Person getOwner();

	Instant getLastModified();

	ImmutableSet<StaticAction> getAllowedActions();

	// This nullability uses the jspecify annotation while the implementations use javax ones. File
	// overrides the method as @Nonnull.
	@Nullable
	DocumentId getParentFolderId();

	boolean isPublicLinksAvailable();
}
