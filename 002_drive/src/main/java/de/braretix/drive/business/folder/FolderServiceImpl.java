/*
 * Answers folder and version queries by bulk DAO lookups, one call per kind of data, which are
 * then joined in memory with Guava maps and multimaps. The central method,
 * getCurrentVersionDataOfDocuments, takes each document's last version and loads its path. It
 * keeps the document only if the path's first id is the newest change of that change's item;
 * documents that drop out get one more attempt with freshly read last versions.
 * getCurrentVersionsOfDocuments projects that result, and getPathBOs resolves paths to folder
 * versions.
 */
package de.braretix.drive.business.folder;

import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.folder.FolderDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FolderServiceImpl implements FolderService {
    private static final Logger LOG = LoggerFactory.getLogger(FolderServiceImpl.class);
    final FolderDAO _folderDAO;
    final FolderVersionDAO _folderVersionDAO;
    final FileVersionDAO _fileVersionDAO;
    final ChangeDAO _changeDAO;
    final DocumentDAO _documentDAO;
    final SubFolderDAO _subFolderDAO;
    final DocumentSupportDAO _documentSupportDAO;

    @Autowired
    public FolderServiceImpl(final DocumentDAO documentDAO, final FolderDAO folderDAO, final SubFolderDAO subFolderDAO, final FolderVersionDAO folderVersionDAO,
            final FileVersionDAO fileVersionDAO, final ChangeDAO changeDAO, final DocumentSupportDAO documentSupportDAO) {
        _documentDAO = documentDAO;
        _folderDAO = folderDAO;
        _subFolderDAO = subFolderDAO;
        _folderVersionDAO = folderVersionDAO;
        _fileVersionDAO = fileVersionDAO;
        _changeDAO = changeDAO;
        _documentSupportDAO = documentSupportDAO;
    }

    /**
     * Loads every folder's child version ids in one call and all child version objects in one more
     * call. Children the second lookup does not return map to null and are filtered out instead of
     * failing. The final copy materialises the lazy transform and filter views, so they are not
     * re-evaluated later.
     */
    @Override
    public ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getFolderContents(final Set<DocumentVersionId> folderVersions) {
        final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children = _subFolderDAO.getSubFoldersByIds(folderVersions);
        final ImmutableSet<DocumentVersionId> childIds = ImmutableSet.copyOf(children.values());
        final ImmutableMap<DocumentVersionId, DocumentVersionBO> documentVersions = _documentSupportDAO.getDocumentVersionsByIds(childIds);
        final Multimap<DocumentVersionId, DocumentVersionBO> result = Multimaps.transformValues(children, documentVersions::get);
        return ImmutableListMultimap.copyOf(Multimaps.filterValues(result, Objects::nonNull));
    }

    @Override
    public ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(final Set<DocumentVersionId> ids) {
        return _folderVersionDAO.getFolderVersionsByIds(ids);
    }

    @Override
    public ImmutableMap<DocumentId, DocumentVersionId> getCurrentVersionsOfDocuments(final Set<DocumentId> ids) {
        // Keeps only the version id from the current-version data; documents missing there are
        // missing here too.
        return ImmutableMap.copyOf(Maps.transformValues(getCurrentVersionDataOfDocuments(ids), CurrentVersionData::getDocumentVersionId));
    }

    @Override
    public ImmutableMap<DocumentId, CurrentVersionData> getCurrentVersionDataOfDocuments(final Set<DocumentId> ids) {
        if (ids.isEmpty()) {
            // there is nothing to do if we have no ids
            return ImmutableMap.of();
        }
        final ImmutableMap<DocumentId, DocumentVersionId> lastVersions = _documentDAO.getLastVersions(ids);
        final ImmutableListMultimap<DocumentVersionId, DocumentVersionId> paths =
                _documentSupportDAO.getPath(ImmutableSet.copyOf(lastVersions.values()));
        // A multimap's asMap() holds only keys with at least one value, so next() always finds an
        // element. Each path's first id is then used as a change id in the lookup below.
        final Set<DocumentVersionId> changeIds = FluentIterable.from(paths.asMap().values())
                .transform(path -> path.iterator().next())
                .toSet();
        final ImmutableMap<DocumentVersionId, ChangeBO> changes =
                _changeDAO.getChangesByIds(changeIds);
        final ImmutableSet<ItemId> items =
                FluentIterable.from(changes.values()).transform(ChangeBO.GET_ITEM_ID).toSet();
        // Loads the newest change of each item, indexed by the change's own id, so that a path's
        // first id can be checked against it directly.
        final ImmutableMap<ItemId, ChangeBO> newestChanges = _changeDAO.getNewestChangePerItem(items);
        final ImmutableMap<DocumentVersionId, ChangeBO> newestChangePerId =
                FluentIterable.from(newestChanges.values()).uniqueIndex(ChangeBO::getId);
        final ImmutableMap<DocumentId, CurrentVersionData> result =
                filterCurrentLastVersions(lastVersions, paths, newestChangePerId);
        // These are the documents whose last version has no path, or whose path's first id is not
        // the newest change of its item.
        final Set<DocumentId> possiblyDeleted = Sets.difference(lastVersions.keySet(), result.keySet());
        if (possiblyDeleted.isEmpty()) {
            return result;
        }
        // try again for documents whose last version isn't included in the result (which could mean that they have been deleted)
        final ImmutableMap<DocumentId, DocumentVersionId> currentLastVersions = _documentDAO.getLastVersions(possiblyDeleted);
        final ImmutableListMultimap<DocumentVersionId, DocumentVersionId> currentPaths =
                _documentSupportDAO.getPath(ImmutableSet.copyOf(currentLastVersions.values()));
        // Reuses the newest-change index from the first pass without reloading it, so a re-read
        // version passes only if its path starts with a change already found to be newest.
        final ImmutableMap<DocumentId, CurrentVersionData> updated =
                filterCurrentLastVersions(currentLastVersions, currentPaths, newestChangePerId);
        // If the retry adds nothing, the first result stands; documents that are still unmatched
        // are simply absent from the map.
        if (updated.isEmpty()) {
            return result;
        }
        LOG.info("got updated current versions {}", updated.keySet());
        // The two maps have disjoint keys, because updated covers only documents absent from
        // result, so build() does not hit a duplicate key.
        return ImmutableMap.<DocumentId, CurrentVersionData>builder()
                .putAll(result)
                .putAll(updated)
                .build();
    }

    /**
     * Keeps a document only if its last version has a non-empty path and the path's first id is a
     * key of the newest-change index. For example, a path starting with C is kept with change C
     * when C is its item's newest change, and the document is dropped when another change is
     * newest.
     */
    private static ImmutableMap<DocumentId, CurrentVersionData> filterCurrentLastVersions(final Map<DocumentId, DocumentVersionId> lastVersions,
            final ListMultimap<DocumentVersionId, DocumentVersionId> paths, final ImmutableMap<DocumentVersionId, ChangeBO> newestChangePerId) {
        final ImmutableMap.Builder<DocumentId, CurrentVersionData> result = ImmutableMap.builder();
        lastVersions.forEach((DocumentId documentId, DocumentVersionId documentVersionId) -> {
            final List<DocumentVersionId> path = paths.get(documentVersionId);
            if (path.isEmpty()) {
                return;
            }
            final ChangeBO newestChange = newestChangePerId.get(path.get(0));
            if (newestChange == null) {
                return;
            }
            result.put(documentId, new CurrentVersionData(documentId, documentVersionId, ImmutableSet.copyOf(path), newestChange));
        });
        return result.build();
    }

    /**
     * Reads each id's last version and keeps only the versions the folder-version lookup returns,
     * re-keyed by their document id. Ids whose last version is not returned are absent, and
     * uniqueIndex throws if two returned versions share a document id.
     */
    @Override
    public ImmutableMap<DocumentId, FolderVersionBO> getNewestVersionsByIds(final Set<DocumentId> folderIds) {
        final ImmutableMap<DocumentId, DocumentVersionId> versionMap = _documentDAO.getLastVersions(folderIds);
        final ImmutableMap<DocumentVersionId, FolderVersionBO> newestVersions = _folderVersionDAO.getFolderVersionsByIds(ImmutableSet.copyOf(versionMap.values()));
        return FluentIterable.from(newestVersions.values())
                .uniqueIndex(DocumentVersionBO::getDocumentId);
    }

    @Override
    public ImmutableMap<DocumentId, DocumentVersionId> getLastVersionsOfDocuments(final Set<DocumentId> ids) {
        return _documentDAO.getLastVersions(ids);
    }

    @Override
    public ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(final Set<DocumentVersionId> ids) {
        return _documentSupportDAO.getPath(ids);
    }

    /**
     * Path entries equal to their own key are removed, so a version is not part of its own
     * resolved path. The remaining ids are loaded as folder versions in one call; ids without one
     * map to null through forMap's default and are filtered out. A path for V holding V, F1 and F2
     * yields F1's and F2's folder versions in path order.
     */
    @Override
    public ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getPathBOs(final Set<DocumentVersionId> ids) {
        final ImmutableListMultimap<DocumentVersionId, DocumentVersionId> pathIds = getPath(ids);
        final Multimap<DocumentVersionId, DocumentVersionId> pathIdsWithoutSelf =
                Multimaps.filterEntries(pathIds, entry -> !entry.getKey().equals(entry.getValue()));
        final ImmutableMap<DocumentVersionId, FolderVersionBO> folderVersionById =
                getFolderVersionsByIds(ImmutableSet.copyOf(pathIdsWithoutSelf.values()));

        return ImmutableListMultimap.copyOf(Multimaps.filterValues(Multimaps.transformValues(pathIdsWithoutSelf, Functions.forMap(folderVersionById, null)),
                Predicates.notNull()));
    }
}
