/*
 * Stores and reads file versions, where each file version is a document_version row paired with a
 * file_version row that shares its id. Writes go through both mappers: document_version first on
 * insert, and file_version first on delete. Set-based lookups pass the id set to
 * DAOSupport.partition. That chain feeds lists of ids to the ResultHandler queries of
 * FileVersionMapper and gathers the rows into immutable maps, multimaps or sets keyed by the
 * chosen getter. Single-id lookups and item-wide operations call the mapper directly.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.mybatis.DAOSupport;
import de.braretix.drive.persistence.document.DocumentVersionMapper;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import io.micrometer.observation.annotation.Observed;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Observed
public class FileVersionDAOImpl implements FileVersionDAO {

  private final DocumentVersionMapper _documentVersionMapper;

  private final FileVersionMapper _fileVersionMapper;

  private final DAOSupport _daoSupport;

  @Autowired
  public FileVersionDAOImpl(
      final FileVersionMapper fileVersionMapper,
      final DocumentVersionMapper documentVersionMapper,
      final DAOSupport daoSupport) {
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

  /**
   * For each model, the document_version row is inserted before the file_version row with the same
   * id. Every read query joins f.id = d.id, so a file_version row without its document_version row
   * would never be returned.
   */
  @Override
  public void insertFileVersions(final Iterable<FileVersionCreateModel> models) {
    for (final FileVersionCreateModel model : models) {
      _documentVersionMapper.insertDocumentVersion(model);
      _fileVersionMapper.insertFileVersion(model);
    }
  }

  /**
   * Each result is keyed by its own version id. Requested ids with no matching row, including
   * versions whose change or virus scan status row is missing because of the inner joins, are
   * simply absent from the map.
   */
  @Override
  public ImmutableMap<DocumentVersionId, FileVersionBO> getByIds(
      final Set<DocumentVersionId> fileVersionIds) {
    return _daoSupport
        .partition(fileVersionIds)
        .index(DocumentVersionBO::getId)
        .asMap()
        .query(_fileVersionMapper::getVersionsByIds);
  }

  /**
   * A list multimap is used because one change can introduce several file versions. For example,
   * two files uploaded in change C give C → [v1, v2].
   */
  @Override
  public ImmutableListMultimap<DocumentVersionId, FileVersionBO> getFileVersionsByChangeIds(
      final Set<DocumentVersionId> changeIds) {
    return _daoSupport
        .partition(changeIds)
        .index(DocumentVersionBO::getChangeId)
        .asListMultimap()
        .query(_fileVersionMapper::getFileVersionsByChangeIds);
  }

  /**
   * The mapper sorts rows by version ascending, so each document's list is in version order as
   * long as DAOSupport keeps the row order when building the multimap.
   */
  @Override
  public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
      final Set<DocumentId> fileIds) {
    return _daoSupport
        .partition(fileIds)
        .index(DocumentVersionBO.GET_DOCUMENT_ID)
        .asListMultimap()
        .query((resultHandler, ids) -> _fileVersionMapper.getVersionsByDocumentIds(resultHandler, ids));
  }

  /**
   * A negative limit means no bound at all. Otherwise MyBatis reads at most limit rows from offset
   * 0 of a result sorted newest-first. For example, limit 3 on a document with versions 1..5
   * yields versions 5, 4 and 3, and limit 0 yields an empty list.
   */
  @Override
  public ImmutableList<FileVersionBO> getLatestVersions(final DocumentId id, final int limit) {
    final RowBounds rowBounds = limit < 0 ? RowBounds.DEFAULT : new RowBounds(0, limit);
    return ImmutableList.copyOf(_fileVersionMapper.getLastVersionsByDocumentId(id, rowBounds));
  }

  /**
   * Within each partition, file_version rows are removed before their document_version rows, which
   * is the reverse of the insert order.
   */
  @Override
  public void deleteFileVersions(final Set<DocumentVersionId> fileVersionIds) {
    _daoSupport.partition(fileVersionIds).noResult(ids -> {
      _fileVersionMapper.deleteByIds(ids);
      _documentVersionMapper.deleteByIds(ids);
    });
  }

  /**
   * Returns the subset of the given storage ids that still appear in some file_version row. It
   * uses the same mapper query as filterExistingStorageIds, with an extra copy into an
   * ImmutableSet.
   */
  @Override
  public Set<StorageId> getReferencedStorageIds(final Set<StorageId> storageId) {
    return ImmutableSet.copyOf(
        _daoSupport.partition(storageId).asSet(_fileVersionMapper::isStorageIdReferenced));
  }

  /**
   * Storage ids shared by versions of several of the given changes appear only once, because the
   * results are collected into a set.
   */
  @Override
  public ImmutableSet<StorageId> getStorageIdsIntroducedInChange(final Set<DocumentVersionId> changeIds) {
    return _daoSupport.partition(changeIds).asSet(_fileVersionMapper::getStorageIdsIntroducedInChange);
  }

  /**
   * Only file_version rows are deleted here; the document_version rows of those changes remain.
   */
  @Override
  public void deleteIntroducedByChanges(final Set<DocumentVersionId> changeIds) {
    _daoSupport.partition(changeIds).noResult(_fileVersionMapper::deleteIntroducedByChanges);
  }

  @Override
  public ImmutableSet<StorageId> filterExistingStorageIds(final Set<StorageId> storageIds) {
    return _daoSupport.partition(storageIds).asSet(_fileVersionMapper::isStorageIdReferenced);
  }

  /**
   * Returns every file version reached through a change whose item_id equals the given id.
   */
  @Override
  public List<FileVersionBO> getAllVersionsForItem(final ItemId id) {
    return _fileVersionMapper.getAllVersionsForItem(id);
  }

  @Override
  public List<FileVersionBO> getFileVersionsByStorageId(final StorageId id) {
    return _fileVersionMapper.getFileVersionsByStorageId(id);
  }

  /**
   * Removes only the file_version rows of the item; the document_version rows are not touched.
   */
  @Override
  public void deleteAllFromItem(final ItemId itemId) {
    _fileVersionMapper.deleteAllForItem(itemId);
  }

  @Override
  public Set<StorageId> getExclusiveStorageIdsForItem(final ItemId itemId) {
    return _fileVersionMapper.getExclusiveStorageIdsForItem(itemId);
  }

  /**
   * Updates the file_version row whose id is videoItemId; if no row matches, nothing changes.
   */
  @Override
  public void setVideoTeaser(final DocumentVersionId videoItemId, final VideoTeaserId videoTeaserId) {
    _fileVersionMapper.setVideoTeaser(videoItemId, videoTeaserId);
  }

  @Override
  public void deleteVideoTeaser(final DocumentVersionId videoItemId) {
    _fileVersionMapper.deleteVideoTeaser(videoItemId);
  }

  /**
   * The statuses to match come from VirusScanStatus.getStatusesWithIssue. A null result from the
   * mapper is turned into an empty list, so callers never receive null.
   */
  @Override
  public List<VirusScanResultIssueDto> findLatestFileVersionsWithVirusScanIssues(
      final TenantId tenantId) {
    final var fileVersions = _fileVersionMapper.findLatestFileVersionsWithVirusScanIssues(
        tenantId, VirusScanStatus.getStatusesWithIssue());

    return fileVersions == null ? List.of() : fileVersions;
  }

}
