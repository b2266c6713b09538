/*
 * Contract for folder versions: callers get a create model, fill it and pass it to
 * insertFolderVersions, then look versions up by id, by the change that introduced them, or by
 * owning document, and remove them by change or by id.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface FolderVersionDAO {
    @Nonnull
    FolderVersionCreateModel folderVersionCreateModel();

    void insertFolderVersions(Iterable<FolderVersionCreateModel> model);

    @Nonnull
    ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(Set<DocumentVersionId> folderVersionIds);

    @Nonnull
    ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getFolderVersionsByChangeIds(Set<DocumentVersionId> changeIds);

    @Nonnull
    ImmutableSetMultimap<DocumentId, DocumentVersionId> getVersionsByDocumentIds(Set<DocumentId> tempFolderIds);

    /**
     * Removes folder versions whose change id is one of the given ids.
     */
    void deleteIntroducedByChanges(Set<DocumentVersionId> changeVersionIds);

    void deleteByIds(Set<DocumentVersionId> folderVersionIdsRemoved);
}
