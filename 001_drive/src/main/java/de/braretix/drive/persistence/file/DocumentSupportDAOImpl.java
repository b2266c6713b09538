/*
 * Combines the file, folder, sub-folder and document DAOs for operations that span files and
 * folders. Deletions run the same four steps in a fixed order. Ancestor paths and recursive folder
 * contents are built by querying one tree level per loop round until nothing new turns up. File
 * and folder version lookups are merged into a single map keyed by version id. Apart from the
 * injected DAOs, the class holds no state.
 */
package de.braretix.drive.persistence.file;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DocumentSupportDAOImpl implements DocumentSupportDAO {

    final FileVersionDAO _fileVersionDAO;
    final DocumentDAO _documentDAO;
    final SubFolderDAO _subFolderDAO;
    final FolderVersionDAO _folderVersionDAO;

    @Autowired
    public DocumentSupportDAOImpl(final FileVersionDAO fileVersionDAO,
                                  final FolderVersionDAO folderVersionDAO,
                                  final DocumentDAO documentDAO,
                                  final SubFolderDAO subFolderDAO) {
        _fileVersionDAO = fileVersionDAO;
        _folderVersionDAO = folderVersionDAO;
        _documentDAO = documentDAO;
        _subFolderDAO = subFolderDAO;
    }

    /**
     * Returns the deleted versions grouped by document. Documents with no version are absent from
     * versions.keySet(), so they are neither prepared nor deleted here.
     */
    @Override
    public ImmutableListMultimap<DocumentId, FileVersionBO> deleteFiles(final Set<DocumentId> fileIds) {
        ImmutableListMultimap<DocumentId, FileVersionBO> versions =
                _fileVersionDAO.getVersionsByDocumentIds(fileIds, PublishedFilter.PUBLISHED_OR_PRIVATE);
        Set<DocumentVersionId> versionIds = versions.values().stream()
                                                    .map(DocumentVersionBO::getId)
                                                    .collect(Collectors.toSet());

        // Order matters: prepare the document rows, remove the sub-folder links whose child is one
        // of these versions, delete the versions, and only then call deleteFinally on the
        // documents.
        _documentDAO.prepareDelete(versions.keySet());
        _subFolderDAO.deleteByChildIds(versionIds);
        _fileVersionDAO.deleteFileVersions(versionIds);
        _documentDAO.deleteFinally(versions.keySet());

        return versions;
    }

    /**
     * Follows the same four-step order as deleteFiles but uses folder versions; ids that are not
     * folders are skipped because they are absent from foldersById.
     */
    @Override
    public void deleteFolders(final Set<DocumentId> unfilteredIds) {
        ImmutableSetMultimap<DocumentId, DocumentVersionId> foldersById = _folderVersionDAO.getVersionsByDocumentIds(unfilteredIds);
        ImmutableSet<DocumentId> folderIds = foldersById.keySet();
        Set<DocumentVersionId> folderVersion = Set.copyOf(foldersById.values());
        _documentDAO.prepareDelete(folderIds);
        _subFolderDAO.deleteByChildIds(folderVersion);
        _folderVersionDAO.deleteByIds(folderVersion);
        _documentDAO.deleteFinally(folderIds);

    }

    @Override
    public ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(final Set<DocumentVersionId> ids, final PublishedFilter publishedFilter) {
        return getPath(ids, Functions.identity(), publishedFilter);
    }

    /**
     * Climbs level by level: each round fetches the parents of all still unresolved ids and
     * records child-to-parent entries in known. The loop ends when a round returns no parent that
     * is not already resolved. Example: for D in F in R, known becomes {D:F, F:R}, and walking up
     * from D with addFirst yields [R, F, D]. Ids that map to null are filtered from the query and
     * end up with no entries in the result.
     */
    @Nonnull
    private <T> ImmutableListMultimap<T, DocumentVersionId> getPath(final Set<T> ids,
                                                                    final Function<? super T, DocumentVersionId> versionIdFunction,
                                                                    final PublishedFilter publishedFilter) {
        Map<DocumentVersionId, DocumentVersionId> known = new HashMap<>();
        Set<DocumentVersionId> missing = FluentIterable.from(ids).transform(versionIdFunction).filter(Predicates.notNull())
                                                       .toSet();
        while (!missing.isEmpty()) {
            Map<DocumentVersionId, DocumentVersionId> parents = _subFolderDAO.getCurrentParentsOfDocumentVersions(missing, publishedFilter);
            known.putAll(parents);
            // The next round looks up only parents that have not yet appeared as a key of known,
            // so shared ancestors are queried once.
            missing = new HashSet<>(parents.values());
            missing.removeAll(known.keySet());
        }
        ImmutableListMultimap.Builder<T, DocumentVersionId> result = ImmutableListMultimap.builder();
        for (T id : ids) {
            DocumentVersionId v = versionIdFunction.apply(id);
            LinkedList<DocumentVersionId> list = new LinkedList<>();
            while (v != null) {
                list.addFirst(v);
                v = known.get(v);
            }
            result.putAll(id, list);
        }

        return result.build();
    }

    /**
     * Walks downward breadth-first. knownParents records every ancestor seen for each child, so a
     * child is added under every requested folder above it. Example: for a request of {A}, where A
     * contains B and B contains C, the first round maps A to B and the second finds A among C's
     * ancestors {A, B}, so the result is A to {B, C}. A requested folder nested inside another
     * requested folder also gets its own entries.
     */
    @Override
    public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getFolderContentsRecursive(final Set<DocumentVersionId> folderVersions) {
        ImmutableSetMultimap.Builder<DocumentVersionId, DocumentVersionId> result = ImmutableSetMultimap.builder();
        HashMultimap<DocumentVersionId, DocumentVersionId> knownParents = HashMultimap.create();
        HashSet<DocumentVersionId> loaded = new HashSet<>();
        Set<DocumentVersionId> missing = folderVersions;
        while (!missing.isEmpty()) {
            ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children = _subFolderDAO.getSubFoldersByIds(missing);

            for (Map.Entry<DocumentVersionId, Collection<DocumentVersionId>> e : children.asMap().entrySet()) {
                DocumentVersionId parent = e.getKey();
                Collection<DocumentVersionId> childList = e.getValue();
                Set<DocumentVersionId> allParents = ImmutableSet.<DocumentVersionId>builder().addAll(knownParents.get(parent))
                                                                .add(parent)
                                                                .build();

                for (DocumentVersionId child : childList) {
                    knownParents.putAll(child, allParents);
                }

                for (DocumentVersionId interestingParent : Sets.intersection(allParents, folderVersions)) {
                    result.putAll(interestingParent, childList);
                }
            }

            loaded.addAll(missing);
            // loaded keeps each folder from being queried twice; only children not yet queried are
            // expanded in the next round.
            missing = Sets.difference(children.inverse().keySet(), loaded);
        }
        return result.build();
    }

    /**
     * Files are queried only for ids not found as folders, so no key reaches the builder twice
     * (which would make build() throw); ids that are neither files nor folders are absent.
     */
    @Override
    public ImmutableMap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByIds(final Set<DocumentVersionId> documentVersions) {
        ImmutableMap<DocumentVersionId, FolderVersionBO> folders = _folderVersionDAO.getFolderVersionsByIds(documentVersions);
        ImmutableMap<DocumentVersionId, FileVersionBO> files = _fileVersionDAO.getByIds(Sets.difference(documentVersions, folders.keySet()));
        return ImmutableMap.<DocumentVersionId, DocumentVersionBO>builder()
                           .putAll(files)
                           .putAll(folders)
                           .build();
    }

    /**
     * Both DAOs get every change id; within each key, file versions come before folder versions.
     */
    @Override
    public ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByChangeIds(final Set<DocumentVersionId> changeIds) {
        ImmutableListMultimap<DocumentVersionId, FileVersionBO> files = _fileVersionDAO.getFileVersionsByChangeIds(changeIds);
        ImmutableListMultimap<DocumentVersionId, FolderVersionBO> folders = _folderVersionDAO.getFolderVersionsByChangeIds(changeIds);
        return ImmutableListMultimap.<DocumentVersionId, DocumentVersionBO>builder()
                                    .putAll(files)
                                    .putAll(folders)
                                    .build();
    }
}
