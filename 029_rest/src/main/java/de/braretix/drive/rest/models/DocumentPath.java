/*
 * Chain of folders leading to a document, together with the item at its root and the id of the
 * entry the path points at. The short constructor treats the last folder of the list as the target
 * and takes its version id.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.Iterables;

import de.braretix.drive.common.document.model.DocumentListEntryId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentPath {
    /**
     * Wildcard type, so the three-argument constructor accepts any entry id, not only a folder's
     * version id.
     */
    private final DocumentListEntryId<?> _documentVersionId;
    private final List<Folder> _path;
    private final Item _rootItem;

    public DocumentPath(final List<Folder> path, final Item rootItem) {
        // Iterables.getLast throws NoSuchElementException on an empty list, so this form needs at
        // least one folder.
        this(path, rootItem, Iterables.getLast(path).getVersionId());
    }

    public DocumentPath(final List<Folder> path, final Item rootItem,
            final DocumentListEntryId<?> documentVersionId) {
        _path = path;
        _documentVersionId = documentVersionId;
        _rootItem = rootItem;
    }

    @Nonnull
    public DocumentListEntryId<?> getDocumentVersionId() {
        return _documentVersionId;
    }

    @Nonnull
    public List<Folder> getPath() {
        return _path;
    }

    @Nonnull
    public Item getRootItem() {
        return _rootItem;
    }
}
