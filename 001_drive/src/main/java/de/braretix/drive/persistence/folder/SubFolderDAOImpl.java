/*
 * Keeps folder containment in the sub_folder table through SubFolderMapper. Set-based calls go
 * through DAOSupport.partition, which passes the ids to the mapper as lists and collects the
 * key/value rows the mapper emits into immutable maps or multimaps. Calls that take a single id or
 * change go to the mapper directly. The class carries @Observed for Micrometer observation.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
@Observed
public class SubFolderDAOImpl implements SubFolderDAO {

    private final DAOSupport _daoSupport;
    private final SubFolderMapper _subFolderMapper;

    @Autowired
    @ParametersAreNonnullByDefault
    public SubFolderDAOImpl(final SubFolderMapper subFolderMapper,
                            final DAOSupport daoSupport) {
        _subFolderMapper = subFolderMapper;
        _daoSupport = daoSupport;
    }

    @Override
    public void insertFolderVersionRelations(
        final SetMultimap<DocumentVersionId, ? extends DocumentVersionId>
            childsPerParent) {
        // Issues one insert per parent-child pair, so a parent with three children produces three
        // INSERTs; an empty multimap writes nothing.
        for (final var entry : childsPerParent.entries()) {
            _subFolderMapper.insertFolderSubFolders(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getSubFoldersByIds(
        final Set<DocumentVersionId> folderVersions) {
        return _daoSupport
            .partition(folderVersions)
            .asSetMultimap(_subFolderMapper::getSubFoldersByIds);
    }

    @Override
    public ImmutableMap<DocumentVersionId, DocumentVersionId>
    getCurrentParentsOfDocumentVersions(final Set<DocumentVersionId> documentIds, final PublishedFilter publishedFilter) {
        // Every filter value other than PUBLISHED_OR_PRIVATE restricts parents to published
        // versions, so any added PublishedFilter constant would also get the published-only query.
        final var filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
        return _daoSupport.partition(documentIds)
            .asMap((resultHandler, ids) -> _subFolderMapper.getCurrentParentsOfDocumentVersions(resultHandler, ids, filterPublicOnly));
    }

    @Override
    public void deleteByParentIntroducedInChange(
        final Set<DocumentVersionId> parentChanges) {
        _daoSupport
            .partition(parentChanges)
            .noResult(_subFolderMapper::deleteByParentIntroducedInChange);
    }

    /**
     * The lambda ignores the list it is given and queries rootFolderId directly. The result maps
     * each document found anywhere below that folder to its last version id.
     */
    @Override
    public Map<DocumentId, DocumentVersionId>
    getAllDocumentsWithLatestVersionInFolder(final DocumentVersionId rootFolderId) {
        // single-element partition, used only to collect the mapper results into a map
        return _daoSupport.partition(Set.of(rootFolderId))
            .asMap((resultHandler, documentVersionIds) -> _subFolderMapper.getAllChildrenRecursive(
                resultHandler, rootFolderId));
    }

    @Override
    public void deleteByChildIds(
        final Set<? extends DocumentVersionId> documentVersionIds) {
        // Removes every link in which one of the given versions is the child, detaching it from
        // all parent versions.
        _daoSupport .partition(documentVersionIds)
            .noResult(_subFolderMapper::deleteByChildIds);
    }

    @Override
    public void insertParentRelationshipForDocumentsInChange(
        final DocumentVersionId changeId) {
        // Links every version written in the change to the change itself as parent, in a single
        // SQL statement.
        _subFolderMapper.insertParentRelationshipForDocumentsInChange(changeId);
    }

    @Override
    public void updateParentRelationshipForChange(
        final DocumentVersionId from,
        final DocumentVersionId to) {
        // Reassigns all links from the from change to the to change in one statement; the child
        // ids stay the same.
        _subFolderMapper.updateParentRelationshipForChange(from, to);
    }

    @Override
    public void deleteAllForItem(final ItemId itemId) {
        // Deletes links where the parent or the child is a version belonging to a change of the
        // given item.
        _subFolderMapper.deleteAllForItem(itemId);
    }
}
