/*
 * Immutable REST model base that holds the fields shared by the entries listed in a document list.
 * Its constructor is package-private, so only subclasses in this package, such as File, can create
 * instances. Each subclass passes the common values up once, and the getters simply return them.
 * The Swagger annotations on the getters mark which properties the API schema treats as required.
 * Implementing DocumentListEntry lets instances be placed in a DocumentList.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

@Schema
public abstract class Document implements DocumentListEntry {

    /**
     * Stores every argument as given, with no validation; parentFolderId is the only parameter
     * annotated as nullable.
     */
    Document(final DocumentId id, final DocumentVersionId versionId, final String name, final Person owner,
            final Instant lastModified, final int version, final ImmutableSet<StaticAction> allowedActions,
            final @Nullable DocumentId parentFolderId, final boolean publicLinksAvailable) {
        this._id = id;
        this._versionId = versionId;
        this._name = name;
        this._owner = owner;
        this._lastModified = lastModified;
        this._version = version;
        // Because the set is an ImmutableSet, getAllowedActions can return it directly without
        // callers being able to change it.
        this._allowedActions = allowedActions;
        this._parentFolderId = parentFolderId;
        this._publicLinksAvailable = publicLinksAvailable;
    }

    private final DocumentId _id;

    @Schema(required = true)
    public DocumentId getId() {
        return this._id;
    }

    private final DocumentVersionId _versionId;

    @Schema(required = true)
    public DocumentVersionId getVersionId() {
        return this._versionId;
    }

    private final String _name;

    @Schema(required = true)
    public String getName() {
        return this._name;
    }

    private final Person _owner;

    @Schema(required = true)
    public Person getOwner() {
        return this._owner;
    }

    private final Instant _lastModified;

    @Schema(description = "The date of the last modification of this document", required = true)
    public Instant getLastModified() {
        return this._lastModified;
    }
    
    private final int _version;

    /**
     * Unlike the other common getters, this one carries no schema annotation, so the schema does
     * not mark the version as required.
     */
    public int getVersion(){
        return this._version;
    }

    private final ImmutableSet<StaticAction> _allowedActions;

    @Schema(description = "the set of allowed actions", required = true)
    public ImmutableSet<StaticAction> getAllowedActions() {
        return this._allowedActions;
    }

    /**
     * Null stands for a root folder, as the getter's schema description states; File overrides the
     * getter to demand a value.
     */
    private final @Nullable DocumentId _parentFolderId;
    
    @Schema(description = "the id of the parent folder of the document, null for root folders", required=false)
    public @Nullable DocumentId getParentFolderId() {
        return this._parentFolderId;
    }
    
    private final boolean _publicLinksAvailable;
    
    /**
     * No required flag is set here, unlike most of the other getters in this class.
     */
    @Schema(description = "whether there are public links for this document set.")
    public boolean isPublicLinksAvailable() {
        return this._publicLinksAvailable;
    }

}
