/*
 * Holds, in final fields, a document, its current version, that version's path as a set of version
 * ids, and the newest change matched to the path's first entry; FolderServiceImpl builds one per
 * kept document in getCurrentVersionDataOfDocuments.
 */
package de.braretix.drive.business.folder;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

public class CurrentVersionData {
    private final DocumentVersionId _documentVersionId;
    private final ImmutableSet<DocumentVersionId> _path;
    private final ChangeBO _newestChange;
    private final DocumentId _documentId;

    public CurrentVersionData(final DocumentId documentId, final DocumentVersionId documentVersionId, final ImmutableSet<DocumentVersionId> path,
            final ChangeBO newestChange) {
        _documentId = documentId;
        _documentVersionId = documentVersionId;
        _path = path;
        _newestChange = newestChange;
    }

    public DocumentId getDocumentId() {
        return _documentId;
    }

    public DocumentVersionId getDocumentVersionId() {
        return _documentVersionId;
    }

    public ChangeBO getNewestChange() {
        return _newestChange;
    }

    /**
     * Built with ImmutableSet.copyOf from the path list, so duplicates are dropped and
     * first-occurrence order is kept; the first element is the id that was used to find the newest
     * change.
     */
    public ImmutableSet<DocumentVersionId> getPath() {
        return _path;
    }


}
