/*
 * Repository for document_version rows that turns set-based requests into MyBatis mapper calls.
 * Most methods pass their id set through DAOSupport.partition, and its asMap, asSetMultimap, asSet
 * or noResult helper then runs the mapper for each list it produces. The two methods whose SQL
 * takes two id lists instead split the first list with Iterables.partition into chunks of at most
 * 900 entries.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentVersionDAOImpl implements DocumentVersionDAO {

  /**
   * Maximum number of entries per query partition, kept low for Oracle.
   */
  private static final int ORACLE_SAVE_PARTITION_SIZE = 900;

  /**
   * Runs the actual SQL; every public method except the per-entry first-published update delegates
   * through DAOSupport or the chunking below.
   */
  private final DocumentVersionMapper _documentVersionMapper;
  private final DAOSupport _daoSupport;

  @Autowired
  public DocumentVersionDAOImpl(final DocumentVersionMapper documentVersionMapper,
      final DAOSupport daoSupport) {
    this._documentVersionMapper = documentVersionMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(final Set<DocumentVersionId> versionIds) {
    return _daoSupport.partition(versionIds).asMap(_documentVersionMapper::getDocumentIdsByDocument);
  }

  @Override
  public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getNewDocumentsForChange(
      final Set<DocumentVersionId> ids) {
    // Keys are change ids and values are the ids of the versions whose change_id points at that
    // change.
    return _daoSupport.partition(ids).asSetMultimap(_documentVersionMapper::getNewDocumentsForChange);
  }

  @Override
  public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getPublishedDocumentsForChange(
      final Set<DocumentVersionId> changes) {
    // Keys are change ids and values are the versions whose first_published_change_id names that
    // change.
    return _daoSupport.partition(changes).asSetMultimap(_documentVersionMapper::getPublishedDocumentsForChange);
  }

  @Override
  public ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentVersions(
      final Set<DocumentVersionId> documentVersions) {
    // Versions with no first published change are absent from the result.
    return _daoSupport.partition(documentVersions)
        .asMap(_documentVersionMapper::getFirstPublishedChangesForDocuments);
  }

  @Override
  public ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentsVersionsRecursive(
      final Set<DocumentVersionId> documentVersions) {
    // The mapper walks up the parent folders of each version and keeps the published change with
    // the lowest version number.
    return _daoSupport.partition(documentVersions)
        .asMap(_documentVersionMapper::getFirstPublishedChangesForDocumentsRecursive);
  }

  @Override
  public void setFirstPublishedChange(final Map<DocumentVersionId, DocumentVersionId> publishedChangesPerDocumentVersion) {
    // Issues one UPDATE per map entry, so the number of statements grows with the map size.
    publishedChangesPerDocumentVersion.forEach(_documentVersionMapper::setFirstPublishedChange);
  }

  @Override
  public void deletePublishedChange(final Set<DocumentVersionId> documents) {
    _daoSupport.partition(documents).noResult(_documentVersionMapper::deletePublishedChange);
  }

  @Override
  public ImmutableMap<DocumentId, ItemId> getItemIdsOfDocument(final Set<DocumentId> documents) {
    // Each document maps to the item of the change holding its highest version.
    return _daoSupport.partition(documents).asMap(_documentVersionMapper::getItemIdsOfDocument);
  }

  @Override
  public ImmutableMap<DocumentVersionId, ItemId> getItemIdsOfDocumentVersions(final Set<DocumentVersionId> documents) {
    return _daoSupport.partition(documents).asMap(_documentVersionMapper::getItemIdsOfDocumentVersions);
  }

  @Override
  public void moveVersionsToTargetChange(final Set<DocumentVersionId> versions,
      final DocumentVersionId targetChange) {
    // Besides moving the listed versions, the mapper also sets their first published change to the
    // target change.
    _daoSupport.partition(versions)
        .noResult(documentVersionIds -> this._documentVersionMapper.moveVersionsToTargetChange(documentVersionIds, targetChange));
  }

  @Override
  public void moveOtherVersionsToTargetChange(final Map<DocumentId, DocumentVersionId> mapping,
      final DocumentVersionId targetChange) {
    // A document and its latest version sit in the same entry, so every chunk carries the matching
    // exclusion list. Example: {D1->v3, D2->v7} moves all versions of D1 and D2 except v3 and v7.
    final Iterable<List<Map.Entry<DocumentId, DocumentVersionId>>> partition = Iterables.partition(mapping.entrySet(), ORACLE_SAVE_PARTITION_SIZE);
    partition.forEach(entries -> {
      // The entries are split into two parallel lists because the mapper binds them as separate IN
      // clauses.
      final List<DocumentId> documents = new ArrayList<>(entries.size());
      final List<DocumentVersionId> latestVersions = new ArrayList<>(entries.size());
      for (final Map.Entry<DocumentId, DocumentVersionId> entry : entries) {
        documents.add(entry.getKey());
        latestVersions.add(entry.getValue());
      }
      // The mapper sets first_published_change_id to the target change as well as change_id.
      this._documentVersionMapper.moveOtherVersionsToTargetChange(latestVersions, documents, targetChange);
    });
  }

  @Override
  public void rewriteChangeIdToTargetChange(final Set<DocumentVersionId> documentVersions,
      final Set<DocumentVersionId> changes, final DocumentVersionId targetChange) {
    // Versions are chunked by 900 and, for each chunk, changes are chunked by DAOSupport, so the
    // update runs once for every pair of chunks. A row matches whenever its change id falls in any
    // change chunk, which gives the same outcome as a single unsplit statement. Example: 1800
    // versions and changes split into two lists run four statements.
    Iterables.partition(documentVersions, ORACLE_SAVE_PARTITION_SIZE)
        .forEach(versions -> _daoSupport.partition(changes)
            .noResult(changeIds -> _documentVersionMapper.rewriteChangeIdToTargetChange(versions, changeIds, targetChange)));
  }

  @Override
  public void deleteIntroducedByChanges(final Set<DocumentVersionId> changeIds) {
    // Deletes every version whose change_id is among the given changes.
    _daoSupport.partition(changeIds).noResult(this._documentVersionMapper::deleteIntroducedByChanges);
  }

  @Override
  public ImmutableSet<DocumentId> getDocumentsByChangeIds(final Set<DocumentVersionId> changeIds) {
    // Versions that are their own change are not included, and repeated document ids collapse into
    // the set.
    return _daoSupport.partition(changeIds).asSet(_documentVersionMapper::getDocumentsByChangeIds);
  }

  @Override
  public Set<DocumentVersionId> getAllDocumentsForItem(final ItemId itemId) {
    // A single query keyed by one item id, so no partitioning is applied.
    return this._documentVersionMapper.getAllDocumentsForItem(itemId);
  }
}
