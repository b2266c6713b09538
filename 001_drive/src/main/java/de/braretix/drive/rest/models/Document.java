/*
 * Shared immutable state for the two document kinds. It holds identity, owner, modification time,
 * version number, permitted actions, parent link and two publicity flags. The constructor is
 * package-private, so only classes in this package, such as File and Folder, can extend it.
 * Swagger @Schema annotations on the getters mark most properties as required in the generated API
 * description.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The basic document representation used by {@link File} and {@link Folder}.
 */
@ParametersAreNonnullByDefault
@Schema
public abstract class Document implements DocumentListEntry {
	private final DocumentId _id;
	private final String _name;
	private final Person _owner;

	private final Instant _lastModified;

	private final DocumentVersionId _versionId;

	private final int _version;

	/**
	 * Stored as passed. ImmutableSet cannot be modified, so the getter can hand out the same
	 * instance.
	 */
	private final ImmutableSet<StaticAction> _allowedActions;

	private final DocumentId _parentFolderId;

	private final boolean _publicLinksAvailable;

	private final boolean _public;

	/**
	 * Argument order differs from field order: versionId comes second, and lastModified precedes
	 * version. The two booleans sit next to each other at the end, publicLinksAvailable before
	 * isPublic, so swapping them at a call site still compiles.
	 */
	Document(final DocumentId id, final DocumentVersionId versionId, final String name, final Person owner,
			final Instant lastModified, final int version, final ImmutableSet<StaticAction> allowedActions,
			@Nullable final DocumentId parentFolderId, final boolean publicLinksAvailable, boolean isPublic) {
		_id = id;
		_versionId = versionId;
		_name = name;
		_owner = owner;
		_lastModified = lastModified;
		_version = version;
		_allowedActions = allowedActions;
		// May be null. The schema describes null as the root-folder case, and File narrows this to
		// non-null.
		_parentFolderId = parentFolderId;
		_publicLinksAvailable = publicLinksAvailable;
		_public = isPublic;
	}

	@Schema(required = true)
	@Nonnull
	public DocumentId getId() {
		return _id;
	}

	@Schema(required = true)
	@Nonnull
	public DocumentVersionId getVersionId() {
		return _versionId;
	}

	@Schema(required = true)
	@Nonnull
	public String getName() {
		return _name;
	}

	@Schema(required = true)
	@Nonnull
	public Person getOwner() {
		return _owner;
	}

	@Schema(description = "The date of the last modification of this document", required = true)
	@Nonnull
	public Instant getLastModified() {
		return _lastModified;
	}

	public int getVersion() {
		return _version;
	}

	@Schema(description = "the set of allowed actions", required = true)
	@Nonnull
	public ImmutableSet<StaticAction> getAllowedActions() {
		return _allowedActions;
	}

	@Schema(description = "the id of the parent folder of the document, null for root folders", required = false)
	@CheckForNull
	public DocumentId getParentFolderId() {
		return _parentFolderId;
	}

	/**
	 * Under Jackson's default bean naming this getter becomes the JSON property "public".
	 */
	@Schema(description = "if a document version is public or not")
	public boolean isPublic() {
		return _public;
	}

	@Schema(description = "whether there are public links for this document set.")
	public boolean isPublicLinksAvailable() {
		return _publicLinksAvailable;
	}
}
