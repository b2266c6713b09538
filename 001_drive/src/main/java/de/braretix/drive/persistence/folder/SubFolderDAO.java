/*
 * Contract for the links between a folder version and the document versions it contains. It covers
 * inserting links per parent, looking up children and each version's current parent, listing
 * everything below a root folder, and deleting links by child, by parent change, or by item.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SubFolderDAO {

    void insertFolderVersionRelations(SetMultimap<DocumentVersionId, ? extends DocumentVersionId>
                                          childsPerParent);

    @Nonnull
    ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getSubFoldersByIds(Set<DocumentVersionId> folderVersions);

    void deleteByChildIds(Set<? extends DocumentVersionId> documentVersionIds);

    /**
     * Maps each given version to its current parent; the filter decides whether unpublished
     * parents count.
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, DocumentVersionId>
    getCurrentParentsOfDocumentVersions(Set<DocumentVersionId> documentIds, PublishedFilter publishedFilter);

    void deleteByParentIntroducedInChange(Set<DocumentVersionId> changeIdsRemoved);

    @Nonnull
    Map<DocumentId, DocumentVersionId>
    getAllDocumentsWithLatestVersionInFolder(DocumentVersionId rootFolderId);

    void insertParentRelationshipForDocumentsInChange(DocumentVersionId changeId);

    /**
     * Moves every link whose parent is from so that its parent becomes to.
     */
    void updateParentRelationshipForChange(DocumentVersionId from, DocumentVersionId to);

    void deleteAllForItem(ItemId itemId);
}
