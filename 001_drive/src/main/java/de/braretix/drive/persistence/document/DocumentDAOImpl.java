/*
 * Implements DocumentDAO on top of DocumentMapper. Set-based operations go through
 * DAOSupport.partition, which applies a mapper method to the input set and collects the rows as a
 * map, bimap or set multimap, or discards them. Operations without an input set call the mapper
 * directly. The cursor method hands the mapper's open cursor straight to the caller.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;

import io.micrometer.observation.annotation.Observed;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.cursor.Cursor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
@Observed
public class DocumentDAOImpl implements DocumentDAO {

  private final DocumentMapper _documentMapper;

  private final DAOSupport _daoSupport;

  @Autowired
  public DocumentDAOImpl(final DocumentMapper documentMapper,
      final DAOSupport daoSupport) {
    _documentMapper = documentMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public void repairMissingLastVersionLink() {
    // There is no input set, so the mapper is called once without partitioning.
    _documentMapper.repairMissingLastVersionLink();
  }

  @Override
  public void updateLastVersions(final Set<DocumentId> documentIds) {
    // Each partition of documentIds goes to the same mapper statement; no results are collected.
    _daoSupport.partition(documentIds)
        .noResult(_documentMapper::updateLastVersions);
  }

  @Override
  public void repairMissingLastPublicVersionLink() {
    _documentMapper.repairMissingLastPublicVersionLink();
  }

  @Override
  public void updateLastPublicVersions(final Set<DocumentId> documentIds) {
    _daoSupport.partition(documentIds)
        .noResult(_documentMapper::updateLastPublicVersions);
  }

  @Override
  public ImmutableBiMap<DocumentId, DocumentVersionId> getLastVersions(
      final Set<DocumentId> documentIds,
      final PublishedFilter publishedFilter) {
    // PUBLISHED_OR_PRIVATE reads the last version of any kind, and every other filter value reads
    // the last public version instead; asBiMap collects the rows as document-to-version pairs.
    return _daoSupport.partition(documentIds).projection().asBiMap()
        .query(publishedFilter == PublishedFilter.PUBLISHED_OR_PRIVATE
            ? _documentMapper::getLastVersions
            : _documentMapper::getLastPublicVersions);
  }

  @Override
  public ImmutableMap<DocumentId, Integer> getLastVersionNumbers(
      final Set<DocumentId> documentIds) {
    return _daoSupport.partition(documentIds)
        .asMap(_documentMapper::getLastVersionNumbers);
  }

  @Override
  public void prepareDelete(final Set<DocumentId> documentIds) {
    _daoSupport.partition(documentIds)
        .noResult(_documentMapper::prepareDelete);
  }

  @Override
  public void deleteFinally(final Set<DocumentId> documentIds) {
    _daoSupport.partition(documentIds)
        .noResult(_documentMapper::deleteFinally);
  }

  @Override
  public void updateMetadata(final DocumentId documentId,
      final String newDesc,
      final String newTags) {
    // The mapper is skipped only when both texts are null. With newDesc "x" and newTags null, both
    // values are still passed, so the null tags reach updateDescription too.
    if (newDesc != null || newTags != null) {
      _documentMapper.updateDescription(documentId, newDesc, newTags);
    }
  }

  @Override
  public ImmutableMap<DocumentId, DocumentBO> getDocumentsById(
      final Set<DocumentId> ids) {
    // Results are keyed by each returned DocumentBO's own id, so a requested id with no matching
    // row has no entry.
    return _daoSupport.partition(ids).index(DocumentBO::getId).asMap()
        .query(_documentMapper::getDocumentsById);
  }

  @Override
  public ImmutableSetMultimap<ItemId, DocumentId> getDocumentIdsPerItems(
      final Set<ItemId> items) {
    // asSetMultimap groups the rows by item, so one item can carry several document ids.
    return _daoSupport.partition(items)
        .asSetMultimap(_documentMapper::getDocumentIdsPerItems);
  }

  @Override
  public void unlinkLastVersionUpdatedByChanges(
      final Set<DocumentVersionId> changeIds) {
    _daoSupport.partition(changeIds)
        .noResult(_documentMapper::unlinkLastVersionUpdatedByChanges);
  }

  @Override
  public void unlinkLastPublishedVersionUpdatedByChanges(
      final Set<DocumentVersionId> changeIds) {
    // Follows the same pattern as the last-version unlink, applied to the mapper's public-version
    // statement.
    _daoSupport.partition(changeIds)
        .noResult(_documentMapper::unlinkLastPublicVersionUpdatedByChanges);
  }

  @Override
  public void deleteAllWithoutVersions() {
    _documentMapper.deleteAllWithoutVersion();
  }

  @Override
  public void prepareDeleteItem(final ItemId id) {
    // A single item id goes to the mapper directly, without partitioning.
    _documentMapper.prepareDeleteItem(id);
  }

  @Override
  public Cursor<DocumentId> streamAllDocumentId() {
    // The cursor keeps its connection until the caller closes it, for example with
    // try-with-resources; nothing here closes it.
    return _documentMapper.streamAllDocumentId();
  }

}
