package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentSupportDAO {

    /**
     * Removes every version of the given files and returns those removed versions, keyed by file.
     */
    @Nonnull
    ImmutableListMultimap<DocumentId, FileVersionBO> deleteFiles(Set<DocumentId> fileIds);

    /**
     * gets the path to the given document version.
     * 
     * @param ids The document versions we are interested in.
     * @return A multimap with all the versions passed as ids mapped with the path of its ancestors up to and including itself
     *             from the root.
     */
    @Nonnull
    ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(Set<DocumentVersionId> ids, PublishedFilter publishedFilter);

    /**
     * Maps each requested folder version to all of its descendants at any depth.
     */
    @Nonnull
    ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getFolderContentsRecursive(Set<DocumentVersionId> folderVersions);

    /**
     * Each id maps to either a folder or a file version; unknown ids are absent.
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByIds(Set<DocumentVersionId> documentVersions);

    /**
     * Keyed by change id; a change lists every file and folder version it introduced.
     */
    @Nonnull
    ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByChangeIds(Set<DocumentVersionId> changeIds);

    /**
     * Ids that resolve to no folder version are ignored.
     */
    void deleteFolders(Set<DocumentId> unfilteredIds);
}
