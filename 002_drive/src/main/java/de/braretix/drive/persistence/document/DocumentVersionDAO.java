package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Map;
import java.util.Set;

/**
 * Reads and rewrites document_version rows. Lookups return entries only for ids that matched a
 * row.
 */
public interface DocumentVersionDAO {

  /**
   * Maps each version id to the document it belongs to.
   */
  ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(Set<DocumentVersionId> versionIds);

  /**
   * Returns for a collection of changes, the documents introduced in those changes.
   */
  ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getNewDocumentsForChange(
      Set<DocumentVersionId> ids);

  /**
   * Returns for a collection of changes, the documents that their first publication was in those
   * changes.
   */
  ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getPublishedDocumentsForChange(
      Set<DocumentVersionId> changes);

  /**
   * Returns the value of the First Published field for a series of documents.
   */
  ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentVersions(
      Set<DocumentVersionId> documentVersions);

  /**
   * Returns the first published change for a series of documents, looking up the tree of parent folders
   * for the earliest published change.
   */
  ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentsVersionsRecursive(
      final Set<DocumentVersionId> documentVersions);

  /**
   * Sets the value of the first published field to the specified change.
   */
  void setFirstPublishedChange(Map<DocumentVersionId, DocumentVersionId> publishedChangesPerDocumentVersion);

  /**
   * Deletes the published change for the now unpublished change.
   */
  void deletePublishedChange(Set<DocumentVersionId> documents);

  /**
   * For each document, gives the item of the change that holds its highest version.
   */
  ImmutableMap<DocumentId, ItemId> getItemIdsOfDocument(Set<DocumentId> documents);

  /**
   * For each version, gives the item of the change it belongs to.
   */
  ImmutableMap<DocumentVersionId, ItemId> getItemIdsOfDocumentVersions(Set<DocumentVersionId> documents);

  /**
   * Sets both the change and the first published change of the given versions to the target
   * change.
   */
  void moveVersionsToTargetChange(Set<DocumentVersionId> versions, DocumentVersionId changeId);

  /**
   * Moves all versions except the latest one of the documents to the change.
   *
   * @param newestVersionsMapping key: all documents, that will be moved, value the latest existing version
   * @param changeId              the change to which the versions should be moved to
   */
  void moveOtherVersionsToTargetChange(Map<DocumentId, DocumentVersionId> newestVersionsMapping, DocumentVersionId changeId);

  /**
   * Deletes the documents versions that were introduced with the change, even when these documents have other versions.
   *
   * @param ids the changes whose introduced versions are supposed to get deleted
   */
  void deleteIntroducedByChanges(Set<DocumentVersionId> ids);

  /**
   * Points the given document versions that belong to one of the given changes at the target change.
   */
  void rewriteChangeIdToTargetChange(Set<DocumentVersionId> documentVersions,
      Set<DocumentVersionId> changes, DocumentVersionId targetChange);

  /**
   * Returns documents with versions in the given changes, not counting each change's own root
   * version.
   */
  ImmutableSet<DocumentId> getDocumentsByChangeIds(Set<DocumentVersionId> changeIds);

  /**
   * Returns all versions recorded under any change of the item.
   */
  Set<DocumentVersionId> getAllDocumentsForItem(ItemId itemId);
}
