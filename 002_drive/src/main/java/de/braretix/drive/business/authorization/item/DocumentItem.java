/*
 * Wraps a document's current version as an authorization item, keyed by the document id read from
 * that version when the item is built. Subclasses fix the version type for files or folders and
 * supply the visitor dispatch. The getters all expose the one stored version, and the public
 * getter returns it only when the version reports itself public.
 */
package de.braretix.drive.business.authorization.item;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;

import org.jspecify.annotations.Nullable;

public abstract class DocumentItem<D extends DocumentVersionBO> extends AuthorizationItem<DocumentId> {

    private final D _curentVersion;

    public DocumentItem(final D currentVersion) {
        super(currentVersion.getDocumentId());
        _curentVersion = currentVersion;
    }

    /**
     * Prefers the public candidate and falls back to the private one; if both are null,
     * checkNotNull throws NullPointerException.
     */
    private static <D> D firstNonnull(final @Nullable D currentPublic, final @Nullable D currentPrivate) {
        return Preconditions.checkNotNull(currentPublic != null ? currentPublic : currentPrivate);
    }

    public D getCurrentVersion() {
        return _curentVersion;
    }

    /** The current version if it is public, else {@code null}. */
    public @Nullable D getCurrentPublicVersion() {
        return _curentVersion.isPublic() ? _curentVersion : null;
    }

    public D getCurrentPrivateVersion() {
        return _curentVersion;
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this) //
                .add("curentVersion", _curentVersion);
    }
}
