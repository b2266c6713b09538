/*
 * Stores and queries parent-child links between document versions through SubFolderMapper. Inserts
 * run one mapper call per parent/child pair. Lookups of children and of current parents, and
 * deletes by parent change or by child id, pass the id set through DAOSupport.partition.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class SubFolderDAOImpl
	implements SubFolderDAO
{
	private final DAOSupport _daoSupport;

	private final SubFolderMapper _subFolderMapper;

	@Autowired
	@ParametersAreNonnullByDefault
	public SubFolderDAOImpl(final SubFolderMapper subFolderMapper, final DAOSupport daoSupport)
	{
		_subFolderMapper = subFolderMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public void insertFolderVersionRelations(
		final SetMultimap<DocumentVersionId, ? extends DocumentVersionId> childsPerParent)
	{
		// Each multimap entry is one parent/child pair, so a parent with three children issues
		// three inserts.
		for (final Map.Entry<DocumentVersionId, ? extends DocumentVersionId> entry : childsPerParent
			.entries())
			_subFolderMapper.insertFolderSubFolders(entry.getKey(), entry.getValue());
	}

	@Override
	public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getSubFoldersByIds(
		final Set<DocumentVersionId> folderVersions)
	{

		// Returned as a set multimap, so a duplicate parent/child row yields a single entry.
		return _daoSupport.partition(folderVersions)
			.asSetMultimap(_subFolderMapper::getSubFoldersByIds);
	}

	@Override
	public ImmutableMap<DocumentVersionId, DocumentVersionId> getCurrentParentsOfDocumentVersions(
		final Set<DocumentVersionId> documentIds,
		final PublishedFilter publishedFilter)
	{
		// Only PUBLISHED_OR_PRIVATE turns the filter off; any other PublishedFilter value sets the
		// flag to true.
		final boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
		// The lambda captures the flag, so every partition query runs with the same filter value.
		return _daoSupport.partition(documentIds)
			.asMap((resultHandler, ids) -> _subFolderMapper.getCurrentParentsOfDocumentVersions(
				resultHandler, ids, filterPublicOnly));
	}

	@Override
	public void deleteByParentIntroducedInChange(final Set<DocumentVersionId> parentChanges)
	{
		// Deletes links whose parent was introduced in one of the given changes, in partitions,
		// with no result.
		_daoSupport.partition(parentChanges).noResult(_subFolderMapper::deleteByParentIntroducedInChange);
	}

	@Override
	public void deleteByChildIds(final Set<? extends DocumentVersionId> documentVersionIds)
	{
		// Accepts a set of any DocumentVersionId subtype and deletes links by child id in
		// partitions.
		_daoSupport.partition(documentVersionIds).noResult(_subFolderMapper::deleteByChildIds);
	}
}
