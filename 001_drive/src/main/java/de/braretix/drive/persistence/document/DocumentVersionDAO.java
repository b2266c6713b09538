/*
 * Declares the batch operations on document versions: mapping version, document and change ids to
 * related document, item and change ids, recording and clearing each version's first published
 * change, and moving or deleting versions by change. Lookups return immutable Guava maps, sets or
 * set multimaps, the multimaps letting one key carry several version ids, and
 * DocumentVersionDAOImpl batches the set inputs before they reach the database.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentVersionDAO {

  @Nonnull
  ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(Set<DocumentVersionId> versionIds);

  @Nonnull
  ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getNewDocumentsForChange(final Set<DocumentVersionId> ids);

  @Nonnull
  ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getPublishedDocumentsForChange(final Set<DocumentVersionId> ids);

  @Nonnull
  ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentVersions(final Set<DocumentVersionId> documentVersions);

  @Nonnull
  ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentsVersionsRecursive(
      final Set<DocumentVersionId> documentVersions);

  void setFirstPublishedChange(final Map<DocumentVersionId, DocumentVersionId> publishedChangesPerDocumentVersion);

  void deletePublishedChange(final Set<DocumentVersionId> documents);

  @Nonnull
  ImmutableMap<DocumentId, ItemId> getItemIdsOfDocument(final Set<DocumentId> documents);

  @Nonnull
  ImmutableMap<DocumentVersionId, ItemId> getItemIdsOfDocumentVersions(final Set<DocumentVersionId> documents);

  void moveVersionsToTargetChange(final Set<DocumentVersionId> versions, final DocumentVersionId change);

  /**
   * The map's keys and values are handed on as two lists in matching order, all moved to one
   * shared target change.
   */
  void moveOtherVersionsToTargetChange(final Map<DocumentId, DocumentVersionId> mapping, DocumentVersionId change);

  void deleteIntroducedByChanges(final Set<DocumentVersionId> changeIds);

  @Nonnull
  ImmutableSet<DocumentId> getDocumentsByChangeIds(final Set<DocumentVersionId> changeIds);

  /**
   * Takes a single item id and returns a plain Set; the implementation makes one unbatched call.
   */
  @Nonnull
  Set<DocumentVersionId> getAllDocumentsForItem(ItemId itemId);

}
