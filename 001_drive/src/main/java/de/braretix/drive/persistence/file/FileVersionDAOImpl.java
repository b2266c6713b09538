/*
 * Backs FileVersionDAO with two MyBatis mappers, where each file version is a document_version row
 * plus a file_version row with the same ID. Set-based reads and deletes hand their ID set to
 * DAOSupport.partition, which feeds the mapper and indexes the returned rows by the chosen key.
 * Single-document and per-item calls go straight to FileVersionMapper.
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
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;
import de.braretix.drive.persistence.document.DocumentVersionMapper;

import io.micrometer.observation.annotation.Observed;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Implementation of the {@link FileVersionDAO}.
 */
@Repository
@ParametersAreNonnullByDefault
@Observed
public class FileVersionDAOImpl implements FileVersionDAO {
  @Autowired
  public FileVersionDAOImpl(final FileVersionMapper fileVersionMapper,
      final DocumentVersionMapper documentVersionMapper, final DAOSupport daoSupport) {
    _fileVersionMapper = fileVersionMapper;
    _documentVersionMapper = documentVersionMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public FileVersionCreateModel fileVersionCreateModel() {
    return new FileVersionCreateModel();
  }

  @Override
  public FileVersionCreateModel fileVersionCreateModel(final DocumentVersionId id) {
    return new FileVersionCreateModel(id);
  }

  @Override
  public void insertFileVersions(final Iterable<FileVersionCreateModel> models) {
    // The document_version row goes in first. Every select joins file_version to document_version
    // on the shared ID, so a version needs both rows to be read back.
    for (final FileVersionCreateModel model : models) {
      _documentVersionMapper.insertDocumentVersion(model);
      _fileVersionMapper.insertFileVersion(model);
    }
  }

  @Override
  public ImmutableMap<DocumentVersionId, FileVersionBO> getByIds(
      final Set<DocumentVersionId> fileVersionIds) {
    // Rows are keyed by version ID, one per key. Requested IDs with no row are simply absent from
    // the map.
    return _daoSupport.partition(fileVersionIds)
        .index(DocumentVersionBO::getId)
        .asMap()
        .query(_fileVersionMapper::getVersionsByIds);
  }

  @Override
  public ImmutableListMultimap<DocumentVersionId, FileVersionBO> getFileVersionsByChangeIds(
      final Set<DocumentVersionId> changeIds) {
    // Several file versions can share one change ID, so the rows go into a list multimap keyed by
    // change ID.
    return _daoSupport.partition(changeIds)
        .index(DocumentVersionBO::getChangeId)
        .asListMultimap()
        .query(_fileVersionMapper::getFileVersionsByChangeIds);
  }

  @Override
  public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
      final Set<DocumentId> fileIds, final PublishedFilter publishedFilter) {
    // Every filter other than PUBLISHED_OR_PRIVATE limits the query to versions that have a first
    // published change ID.
    final boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
    return _daoSupport.partition(fileIds)
        .index(DocumentVersionBO.GET_DOCUMENT_ID)
        .asListMultimap()
        .query((resultHandler, ids) -> _fileVersionMapper.getVersionsByDocumentIds(resultHandler,
            ids, filterPublicOnly));
  }

  @Override
  public ImmutableList<FileVersionBO> getLatestVersions(final DocumentId id,
      final PublishedFilter publishedFilter, final int limit) {
    final boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
    // A negative limit means no bound. Otherwise the mapper's descending version order plus
    // RowBounds(0, limit) yields the newest versions: limit 1 gives only the latest, and limit 0
    // gives an empty list.
    final RowBounds rowBounds = limit < 0 ? RowBounds.DEFAULT : new RowBounds(0, limit);
    return ImmutableList
        .copyOf(_fileVersionMapper.getLastVersionsByDocumentId(id, filterPublicOnly, rowBounds));
  }

  @Override
  public void deleteFileVersions(final Set<DocumentVersionId> fileVersionIds) {
    _daoSupport.partition(fileVersionIds)
        .noResult(ids -> {
          // The file_version rows are removed before the document_version rows with the same IDs,
          // the reverse of the insert order.
          _fileVersionMapper.deleteByIds(ids);
          _documentVersionMapper.deleteByIds(ids);
        });
  }

  @Override
  public Set<StorageId> getReferencedStorageIds(final Set<StorageId> storageIds) {
    // The mapper returns each referenced storage ID once through SELECT DISTINCT and leaves
    // unreferenced IDs out, so an empty set means none is in use.
    return ImmutableSet.copyOf(_daoSupport.partition(storageIds)
        .asSet(_fileVersionMapper::isStorageIdReferenced));
  }

  @Nonnull
  @Override
  public List<FileVersionBO> getAllVersionsForItem(final ItemId id) {
    return _fileVersionMapper.getAllVersionsForItem(id);
  }

  @Override
  public void deleteAllFromItem(final ItemId itemId) {
    // This removes only the item's file_version rows. Its document_version rows are not touched
    // here.
    _fileVersionMapper.deleteAllForItem(itemId);
  }

  @Override
  public Set<StorageId> getExclusiveStorageIdsForItem(final ItemId itemId) {
    // The query keeps the storage IDs used by this item's versions that a left join finds in no
    // version of any other item.
    return _fileVersionMapper.getExclusiveStorageIdsForItem(itemId);
  }

  private final DocumentVersionMapper _documentVersionMapper;
  private final FileVersionMapper _fileVersionMapper;
  private final DAOSupport _daoSupport;
}
