/*
 * Abstract base for the file and folder entries the REST layer returns. It holds the id, version
 * id, name, owner, last-modified time, version number, allowed actions, parent folder id and
 * public flag, which File and Folder pass up through one constructor. Implementing
 * DocumentListEntry lets both subclasses sit in a DocumentList and be told apart by the
 * documentType property. Every field is final and set once, and each getter returns its field
 * unchanged.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public abstract class Document implements DocumentListEntry {
    private final DocumentId _id;
    private final String _name;
    private final Person _owner;
    private final DateTime _lastModified;
    private final DocumentVersionId _versionId;
    private final int _version;
    private final ImmutableSet<StaticAction> _allowedActions;
    /**
     * Null for root folders; File overrides the getter so that its own value is declared non-null.
     */
    private final DocumentId _parentFolderId;
    private final boolean _public;

    public Document(
            DocumentId id,
            DocumentVersionId versionId,
            String name,
            Person owner,
            DateTime lastModified,
            int version,
            ImmutableSet<StaticAction> allowedActions,
            @Nullable DocumentId parentFolderId,
            boolean isPublic
    ) {
        // No value is checked here. The non-null parameter default is an annotation for static
        // analysis, not a runtime check, so a null reaches the getters as is.
        super();
        _id = id;
        _versionId = versionId;
        _name = name;
        _owner = owner;
        _lastModified = lastModified;
        _version = version;
        _allowedActions = allowedActions;
        _parentFolderId = parentFolderId;
        _public = isPublic;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public DocumentId getId() {
        return _id;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public DocumentVersionId getVersionId() {
        return _versionId;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public String getName() {
        return _name;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public Person getOwner() {
        return _owner;
    }

    @ApiModelProperty(value = "The date of the last modification of this document", required = true)
    @Nonnull
    public DateTime getLastModified() {
        return _lastModified;
    }

    /**
     * Has no ApiModelProperty marker; being a primitive int, it can never be null.
     */
    public int getVersion() {
        return _version;
    }

    @ApiModelProperty(value = "the set of allowed actions", required = true)
    @Nonnull
    public ImmutableSet<StaticAction> getAllowedActions() {
        return _allowedActions;
    }

    @ApiModelProperty(value = "the id of the parent folder of the document, null for root folders", required = false)
    @CheckForNull
    public DocumentId getParentFolderId() {
        return _parentFolderId;
    }

    /**
     * Jackson drops the "is" prefix of a boolean getter, so this appears as the property public.
     */
    @ApiModelProperty("if a document version is public or not")
    public boolean isPublic() {
        return _public;
    }
}
