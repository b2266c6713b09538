/*
 * Reads, writes and deletes folder versions. A folder version spans a document_version row holding
 * the shared fields and a folder_version row holding only the id, so inserts write both through
 * two mappers. Reads go through FolderVersionMapper joins batched by DAOSupport.partition and are
 * keyed by version id or by change id.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.persistence.document.DocumentVersionMapper;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class FolderVersionDAOImpl
	implements FolderVersionDAO
{
	private final FolderVersionMapper _folderVersionMapper;

	private final DocumentVersionMapper _documentVersionMapper;

	private final DAOSupport _daoSupport;

	@Autowired
	@ParametersAreNonnullByDefault
	public FolderVersionDAOImpl(final FolderVersionMapper folderVersionMapper,
		final DocumentVersionMapper documentVersionMapper,
		final DAOSupport daoSupport)
	{
		_folderVersionMapper = folderVersionMapper;
		_documentVersionMapper = documentVersionMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(
		final Set<DocumentVersionId> folderVersionIds)
	{
		// Keyed by DocumentVersionBO::getId; ids with no matching row, including those whose
		// change has no change row, are absent.
		return _daoSupport.partition(folderVersionIds)
			.index(DocumentVersionBO::getId)
			.asMap()
			.query(_folderVersionMapper::getFolderVersionsByIds);
	}

	@Override
	public ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getFolderVersionsByChangeIds(
		final Set<DocumentVersionId> changeIds)
	{
		// A list multimap, because several folder versions can be introduced by the same change
		// id.
		return _daoSupport.partition(changeIds)
			.index(DocumentVersionBO::getChangeId)
			.asListMultimap()
			.query(_folderVersionMapper::getFolderVersionsByChangeIds);
	}

	@Override
	public void deleteIntroducedByChanges(final Set<DocumentVersionId> changeIds)
	{
		// Removes only folder_version rows; the matching document_version rows stay in place.
		_daoSupport.partition(changeIds)
			.noResult(_folderVersionMapper::deleteIntroducedByChanges);
	}

	@Override
	public FolderVersionCreateModel folderVersionCreateModel()
	{
		// A fresh, empty model for callers to fill before insertFolderVersions.
		return new FolderVersionCreateModel();
	}

	@Override
	public void insertFolderVersions(final Iterable<FolderVersionCreateModel> models)
	{
		// For each model the document_version row is written before its folder_version row with
		// the same id, so every model gets both rows before the next one starts.
		for (final FolderVersionCreateModel model : models)
		{
			_documentVersionMapper.insertDocumentVersion(model);
			_folderVersionMapper.insertFolderVersion(model);
		}
	}
}
