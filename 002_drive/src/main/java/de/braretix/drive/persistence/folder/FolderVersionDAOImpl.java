/*
 * Stores each folder version as two rows sharing one id: a document_version row written through
 * DocumentVersionMapper and a folder_version row written through FolderVersionMapper. Set-based
 * reads and deletes pass their ids through DAOSupport.partition, which hands lists to the mapper
 * methods. Where a method touches both tables, the folder_version row is written after its
 * document_version row and removed before it.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.mybatis.DAOSupport;
import de.braretix.drive.persistence.document.DocumentVersionMapper;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class FolderVersionDAOImpl implements FolderVersionDAO {
	private final FolderVersionMapper _folderVersionMapper;
	private final DocumentVersionMapper _documentVersionMapper;
	private final DAOSupport _daoSupport;

	@Autowired
	public FolderVersionDAOImpl(
			final FolderVersionMapper folderVersionMapper,
			final DocumentVersionMapper documentVersionMapper,
			final DAOSupport daoSupport) {

		_folderVersionMapper = folderVersionMapper;
		_documentVersionMapper = documentVersionMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(
			final Set<DocumentVersionId> folderVersionIds) {

		// Rows are keyed by their own version id, so ids without a row are absent. Ids whose
		// change_id has no matching change row are also absent, because the mapper query joins on
		// it.
		return _daoSupport
				.partition(folderVersionIds)
				.index(DocumentVersionBO::getId)
				.asMap()
				.query(_folderVersionMapper::getFolderVersionsByIds);
	}

	@Override
	public FolderVersionBO getFolderVersionById(final DocumentVersionId folderVersionId) {
		// A missing version turns the map's null into a NullPointerException naming the id, so
		// callers never get null.
		return Objects.requireNonNull(
				getFolderVersionsByIds(Set.of(folderVersionId)).get(folderVersionId),
				"folder version not found: " + folderVersionId);
	}

	@Override
	public ImmutableSetMultimap<DocumentId, DocumentVersionId> getVersionsByDocumentIds(final Set<DocumentId> ids) {
		return _daoSupport.partition(ids).asSetMultimap(_folderVersionMapper::getVersionsByDocumentIds);
	}

	@Override
	public ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getFolderVersionsByChangeIds(
			final Set<DocumentVersionId> changeIds) {

		// A list multimap keyed by change id, because one change can introduce several folder
		// versions.
		return _daoSupport
				.partition(changeIds)
				.index(DocumentVersionBO::getChangeId)
				.asListMultimap()
				.query(_folderVersionMapper::getFolderVersionsByChangeIds);
	}

	@Override
	public void deleteIntroducedByChanges(final Set<DocumentVersionId> changeIds) {
		// Only folder_version rows go; the mapper finds them through document_version.change_id,
		// so the document_version rows stay.
		_daoSupport.partition(changeIds).noResult(_folderVersionMapper::deleteIntroducedByChanges);
	}

	@Override
	public void deleteByIds(final Set<DocumentVersionId> ids) {
		_daoSupport.partition(ids).noResult(versionIds -> {
			_folderVersionMapper.deleteByIds(versionIds);
			_documentVersionMapper.deleteByIds(versionIds);
		});
	}

	@Override
	public void deleteAllForItem(final ItemId itemId) {
		// The folder_version delete finds its rows through a subquery on document_version, so
		// deleting document_version rows first would leave folder_version rows behind.
		_folderVersionMapper.deleteAllForItem(itemId);
		_documentVersionMapper.deleteAllVersionsForItem(itemId);
	}

	@Override
	public void updateChangeDateAndOwner(final DocumentVersionId folderVersionId, final Instant changeDate,
			final PersonId owner) {
		// The mapper updates these columns on document_version, not on folder_version.
		_folderVersionMapper.updateChangeDateAndOwner(folderVersionId, changeDate, owner);
	}

	@Override
	public FolderVersionCreateModel folderVersionCreateModel() {
		return new FolderVersionCreateModel();
	}

	@Override
	public void insertFolderVersions(final Iterable<FolderVersionCreateModel> folderVersions) {
		for (final FolderVersionCreateModel folderVersion : folderVersions) {
			// The document_version row goes first so the folder_version row with the same id has
			// its counterpart; an empty iterable writes nothing.
			_documentVersionMapper.insertDocumentVersion(folderVersion);
			_folderVersionMapper.insertFolderVersion(folderVersion);

		}
	}

}
