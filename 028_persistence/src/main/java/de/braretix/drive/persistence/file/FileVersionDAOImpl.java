/*
 * Reads, writes and deletes file versions, whose data is split between a document_version row and
 * a file_version row sharing the same id. Writes and deletes touch both tables in a fixed order.
 * Most reads hand a set of ids to the partition helper, which runs the mapper's streaming query
 * and gathers the rows into a map, a multimap or a set.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.persistence.document.DocumentVersionMapper;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class FileVersionDAOImpl implements FileVersionDAO {

	private final DocumentVersionMapper _documentVersionMapper;
	private final FileVersionMapper _fileVersionMapper;
	private final DAOSupport _daoSupport;

	@Autowired
	public FileVersionDAOImpl(FileVersionMapper fileVersionMapper, DocumentVersionMapper documentVersionMapper,
			DAOSupport daoSupport) {
		_fileVersionMapper = fileVersionMapper;
		_documentVersionMapper = documentVersionMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public FileVersionCreateModel fileVersionCreateModel() {
		return new FileVersionCreateModel();
	}

	@Override
	public FileVersionCreateModel fileVersionCreateModelForImport(
			DocumentVersionId id) {
		return new FileVersionCreateModel(id);
	}

	@Override
	public void insertFileVersions(Iterable<FileVersionCreateModel> models) {
		// For each model, the document_version row is written before the file_version row with the
		// same id, so each model costs two statements.
		for (FileVersionCreateModel model : models) {
			_documentVersionMapper.insertDocumentVersion(model);
			_fileVersionMapper.insertFileVersion(model);
		}
	}

	@Override
	public ImmutableMap<DocumentVersionId, FileVersionBO> getByIds(
			Set<DocumentVersionId> fileVersionIds) {
		// Indexed by version id, so an id without a file version, such as a folder version, is
		// missing from the map.
		return _daoSupport.partition(fileVersionIds).index(DocumentVersionBO::getId).asMap()
				.query(_fileVersionMapper::getVersionsByIds);
	}

	@Override
	public ImmutableListMultimap<DocumentVersionId, FileVersionBO> getFileVersionsByChangeIds(
			Set<DocumentVersionId> changeIds) {
		// Several file versions can share a change id, hence a list multimap keyed by each
		// version's change id.
		return _daoSupport.partition(changeIds).index(DocumentVersionBO::getChangeId).asListMultimap()
				.query(_fileVersionMapper::getFileVersionsByChangeIds);
	}

	@Override
	public ImmutableSet<StorageId> getStorageIdsIntroducedInChange(
			Set<DocumentVersionId> changeIds) {
		// Gathered into a set, so a storage id used by several versions appears once.
		return _daoSupport.partition(changeIds).asSet(_fileVersionMapper::getStorageIdsIntroducedInChange);
	}

	@Override
	public void deleteIntroducedByChanges(Set<DocumentVersionId> changeIds) {
		// Only file_version rows are deleted here; the matching document_version rows remain.
		_daoSupport.partition(changeIds).noResult(_fileVersionMapper::deleteIntroducedByChanges);
	}

	@Override
	public ImmutableSet<StorageId> filterExistingStorageIds(Set<StorageId> storageIds) {
		return _daoSupport.partition(storageIds).asSet(_fileVersionMapper::filterExistingStorageIds);
	}

	@Override
	public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(Set<DocumentId> fileIds,
			PublishedFilter publishedFilter) {
		// Any filter other than PUBLISHED_OR_PRIVATE restricts the query to versions that have a
		// first published change.
		boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
		// The query sorts by ascending version, so each document's list runs from its oldest to
		// its newest version.
		return _daoSupport.partition(fileIds).index(DocumentVersionBO.GET_DOCUMENT_ID).asListMultimap()
				.query((resultHandler, ids) -> _fileVersionMapper.getVersionsByDocumentIds(resultHandler, ids,
						filterPublicOnly));
	}

	@Override
	public ImmutableList<FileVersionBO> getLatestVersions(DocumentId id,
			PublishedFilter publishedFilter, int limit) {
		boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
		// A negative limit means no limit. Otherwise MyBatis stops after limit rows of the
		// newest-first result: limit 3 returns the three highest versions, and limit 0 returns an
		// empty list.
		RowBounds rowBounds = limit < 0 ? RowBounds.DEFAULT : new RowBounds(0, limit);
		return ImmutableList
				.copyOf(_fileVersionMapper.getLastVersionsByDocumentId(id, filterPublicOnly,
						rowBounds));
	}

	@Override
	public void deleteFileVersions(ImmutableSet<DocumentVersionId> fileVersionIds) {
		// Within each batch, the file_version rows are deleted before the document_version rows
		// that share their ids.
		_daoSupport.partition(fileVersionIds).noResult(ids -> {
			_fileVersionMapper.deleteByIds(ids);
			_documentVersionMapper.deleteByIds(ids);
		});
	}

}
