/*
 * Defines batch lookups over folder and document versions: folder contents, folder versions,
 * current and last versions of documents, and version paths. Each takes a set of ids and returns
 * an immutable map or multimap keyed by those ids. The default single-id methods wrap one id in a
 * set and read its entry back, so one implementation serves both forms.
 */
package de.braretix.drive.business.folder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface FolderService {
    ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getFolderContents(Set<DocumentVersionId> folderVersionIds);

    default ImmutableList<DocumentVersionBO> getFolderContents(final DocumentVersionId documentVersionId) {
        // An id with no contents yields an empty list, because ImmutableListMultimap.get never
        // returns null.
        return getFolderContents(ImmutableSet.of(documentVersionId)).get(documentVersionId);
    }

    ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(Set<DocumentVersionId> ids);

    default @Nullable FolderVersionBO getFolderVersionById(final DocumentVersionId documentVersionId) {
        // Returns null when the batch result has no entry for the id.
        return getFolderVersionsByIds(ImmutableSet.of(documentVersionId)).get(documentVersionId);
    }

    /**
     * The implementation can omit documents whose last version has no path, or whose path does not
     * start with its item's newest change, which getLastVersionsOfDocuments keeps.
     */
    ImmutableMap<DocumentId, DocumentVersionId> getCurrentVersionsOfDocuments(Set<DocumentId> ids);

    ImmutableMap<DocumentId, CurrentVersionData> getCurrentVersionDataOfDocuments(Set<DocumentId> ids);

    ImmutableMap<DocumentId, DocumentVersionId> getLastVersionsOfDocuments(Set<DocumentId> ids);

    default @Nullable DocumentVersionId getLastVersionOfDocument(final DocumentId id) {
        return getLastVersionsOfDocuments(ImmutableSet.of(id)).get(id);
    }

    ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(Set<DocumentVersionId> ids);

    default ImmutableList<DocumentVersionId> getPath(final DocumentVersionId id) {
        // An id with no path yields an empty list rather than null.
        return getPath(ImmutableSet.of(id)).get(id);
    }

    ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getPathBOs(Set<DocumentVersionId> ids);

    ImmutableMap<DocumentId, FolderVersionBO> getNewestVersionsByIds(final Set<DocumentId> folderIds);
}
