/*
 * Stores and reads parent-child links between document versions in the sub_folder table by
 * delegating to SubFolderMapper. Set-based reads and deletes hand the ids to DAOSupport.partition,
 * whose result collects the mapper output into a map or multimap or runs it without a result;
 * single-value calls go straight to the mapper. relinkChild looks up a child's current parent
 * first, removes that link, and then inserts the new one.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Observed
public class SubFolderDAOImpl implements SubFolderDAO {
	private final DAOSupport _daoSupport;
	private final SubFolderMapper _subFolderMapper;

	@Autowired
	public SubFolderDAOImpl(
			final SubFolderMapper subFolderMapper,
			final DAOSupport daoSupport) {

		_subFolderMapper = subFolderMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public void insertFolderVersionRelations(final SetMultimap<DocumentVersionId, ? extends DocumentVersionId> childsPerParent) {
		// Runs one mapper insert per entry, so a parent with three children produces three
		// inserts, none of them checked beforehand.
		for (final Map.Entry<DocumentVersionId, ? extends DocumentVersionId> entry : childsPerParent.entries()) {
			_subFolderMapper.insertFolderSubFolders(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getSubFoldersByIds(final Set<DocumentVersionId> folderVersions) {
		return _daoSupport.partition(folderVersions).asSetMultimap(_subFolderMapper::getSubFoldersByIds);
	}

	@Override
	public ImmutableMap<DocumentVersionId, DocumentVersionId> getCurrentParentsOfDocumentVersions(final Set<DocumentVersionId> documentIds) {
		return _daoSupport
				.partition(documentIds)
				.asMap(_subFolderMapper::getCurrentParentsOfDocumentVersions);
	}

	@Override
	public DocumentVersionId getCurrentParentOfDocumentVersion(final DocumentVersionId documentId) {
		// Throws NullPointerException with this message when the mapper returned no row for the
		// id, meaning the version has no parent link.
		return Objects.requireNonNull(getCurrentParentsOfDocumentVersions(Set.of(documentId))
						.get(documentId),
				"document has no parent and cannot be modified: " + documentId);
	}

	@Override
	public void deleteByParentIntroducedInChange(final Set<DocumentVersionId> parentChanges) {
		_daoSupport.partition(parentChanges).noResult(_subFolderMapper::deleteByParentIntroducedInChange);
	}

	@Override
	public Map<DocumentId, DocumentVersionId> getAllDocumentsWithLatestVersionInFolder(final DocumentVersionId rootFolderId) {
		// The singleton set only drives result collection; the lambda ignores the partitioned ids
		// and walks recursively from rootFolderId, mapping each descendant document to its latest
		// version.
		return _daoSupport
				.partition(Set.of(rootFolderId))
				.asMap((resultHandler, documentVersionIds) -> _subFolderMapper.getAllChildrenRecursive(resultHandler, rootFolderId));
	}

	@Override
	public void deleteByChildIds(final Set<? extends DocumentVersionId> documentVersionIds) {
		_daoSupport.partition(documentVersionIds).noResult(_subFolderMapper::deleteByChildIds);
	}

	@Override
	public void insertParentRelationshipForDocumentsInChange(final DocumentVersionId changeId) {
		// Links each version created in the change to the change's own version as parent, skipping
		// that version itself.
		_subFolderMapper.insertParentRelationshipForDocumentsInChange(changeId);
	}

	@Override
	public void updateParentRelationshipForChange(final DocumentVersionId from, final DocumentVersionId to) {
		// Repoints every link whose parent is from so that its parent becomes to.
		_subFolderMapper.updateParentRelationshipForChange(from, to);
	}

	@Override
	public void deleteAllForItem(final ItemId itemId) {
		_subFolderMapper.deleteAllForItem(itemId);
	}

	@Override
	public void relinkChild(
			final DocumentVersionId parentVersionId,
			final DocumentVersionId oldChildVersionId,
			final DocumentVersionId newChildVersionId) {

		// The parent must be read before this delete; if the old child has none, the lookup throws
		// and nothing is deleted or inserted.
		_subFolderMapper.deleteRelation(getCurrentParentOfDocumentVersion(oldChildVersionId), oldChildVersionId);
		insertFolderVersionRelations(ImmutableSetMultimap.of(parentVersionId, newChildVersionId));
	}
}
