/*
 * Maps document operations onto DocumentMapper statements. Most methods take a set of ids and pass
 * it through DAOSupport.partition, which hands the ids to the mapper as List chunks. Results are
 * gathered into immutable maps or multimaps, or discarded for writes. The repair and delete-all
 * methods call the mapper directly, with no id list.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** MyBatis based implementation of the {@link DocumentDAO}. */
@ParametersAreNonnullByDefault
@Repository
public class DocumentDAOImpl implements DocumentDAO {

  private final DocumentMapper _documentMapper;
  private final DAOSupport _daoSupport;

  @Autowired
  public DocumentDAOImpl(DocumentMapper documentMapper, DAOSupport daoSupport) {
    _documentMapper = documentMapper;
    _daoSupport = daoSupport;
  }

  public void repairMissingLastVersionLink() {
    _documentMapper.repairMissingLastVersionLink();
  }

  public void updateLastVersions(Set<DocumentId> documentIds) {
    // Recomputes last_version_id for each given document from its highest-numbered version. A
    // document with no versions ends up with NULL.
    _daoSupport.partition(documentIds).noResult(_documentMapper::updateLastVersions);
  }

  public void repairMissingLastPublicVersionLink() {
    _documentMapper.repairMissingLastPublicVersionLink();
  }

  public void updateLastPublicVersions(Set<DocumentId> documentIds) {
    _daoSupport.partition(documentIds).noResult(_documentMapper::updateLastPublicVersions);
  }

  /**
   * PUBLISHED_OR_PRIVATE reads the link to the newest version of any kind; every other filter
   * value reads the link to the newest published version. Documents whose chosen link is NULL are
   * left out of the result, because both queries filter them away.
   */
  public ImmutableBiMap<DocumentId, DocumentVersionId> getLastVersions(
      Set<DocumentId> documentIds, PublishedFilter publishedFilter) {
    return _daoSupport
        .partition(documentIds)
        .projection()
        .asBiMap()
        .query(
            publishedFilter == PublishedFilter.PUBLISHED_OR_PRIVATE
                ? _documentMapper::getLastVersions
                : _documentMapper::getLastPublicVersions);
  }

  /**
   * Only documents whose last_version_id joins to an existing version row appear in the result.
   */
  public ImmutableMap<DocumentId, Integer> getLastVersionNumbers(Set<DocumentId> documentIds) {
    return _daoSupport
        .partition(documentIds)
        .asMap(_documentMapper::getLastVersionNumbers);
  }

  @Override
  public void prepareDelete(Set<DocumentId> documentIds) {
    // Clears both version links and is meant to run before deleteFinally for the same ids.
    _daoSupport.partition(documentIds).noResult(_documentMapper::prepareDelete);
  }

  @Override
  public void deleteFinally(Set<DocumentId> documentIds) {
    _daoSupport.partition(documentIds).noResult(_documentMapper::deleteFinally);
  }

  public void updateMetadata(DocumentId documentId, String newDesc, String newTags) {
    // When both values are null the mapper's <set> would have no assignment, so the call is
    // skipped. If only one is null, only the other column is written.
    if (newDesc == null && newTags == null) {
      return;
    }
    _documentMapper.updateDescription(documentId, newDesc, newTags);
  }

  public ImmutableMap<DocumentId, DocumentBO> getDocumentsById(Set<DocumentId> ids) {
    // Each loaded DocumentBO is keyed by its getId() value.
    return _daoSupport.partition(ids).index(DocumentBO::getId).asMap()
        .query(_documentMapper::getDocumentsById);
  }

  public ImmutableSetMultimap<ItemId, DocumentId> getDocumentIdsPerItems(Set<ItemId> items) {
    // One item can map to several documents. The mapper's GROUP BY already removes duplicate
    // pairs.
    return _daoSupport.partition(items).asSetMultimap(_documentMapper::getDocumentIdsPerItems);
  }

  public void unlinkLastVersionUpdatedByChanges(Set<DocumentVersionId> changeIds) {
    // Nulls last_version_id on any document whose current last version has its change_id in the
    // given set.
    _daoSupport
        .partition(changeIds)
        .noResult(_documentMapper::unlinkLastVersionUpdatedByChanges);
  }

  public void unlinkLastPublishedVersionUpdatedByChanges(ImmutableSet<DocumentVersionId> changeIds) {
    _daoSupport
        .partition(changeIds)
        .noResult(_documentMapper::unlinkLastPublicVersionUpdatedByChanges);
  }

  public void deleteAllWithoutVersions() {
    _documentMapper.deleteAllWithoutVersion();
  }
}
