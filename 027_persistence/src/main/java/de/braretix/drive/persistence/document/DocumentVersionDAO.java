/*
 * Declares bulk lookups and rewrites over document versions. It maps versions to documents and
 * items, finds the versions a change introduced or published, and tracks each version's first
 * published change. Every method takes a set or map, so callers batch ids instead of querying one
 * at a time.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;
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
  ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(Set<DocumentVersionId> orig);

  /**
   * Returns a multimap because one key can be linked to several document versions.
   */
  @Nonnull
  ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getNewDocumentsForChange(
      Set<DocumentVersionId> versionIds);

  @Nonnull
  ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getPublishedDocumentsForChange(
      Set<DocumentVersionId> versionIds);

  @Nonnull
  ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentVersions(
      Set<DocumentVersionId> documentVersions);

  @Nonnull
  ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentsVersionsRecursive(
      Set<DocumentVersionId> preceding);

  /**
   * Keys and values are both document version ids; each key maps to one first published change id.
   */
  void setFirstPublishedChange(
      Map<DocumentVersionId, DocumentVersionId> doucmentsAffectedWithFirstPublished);

  void deletePublishedChange(Set<DocumentVersionId> affectedDocumentVersions);

  @Nonnull
  ImmutableMap<DocumentId, ItemId> getItemIdsOfDocument(Set<DocumentId> wantedDocumentIds);

  @Nonnull
  ImmutableMap<DocumentVersionId, ItemId> getItemIdsOfDocumentVersions(
      Set<DocumentVersionId> assocDocumentReferencedIn);

  void rewriteChangeIdToTargetChange(Set<DocumentVersionId> mergeChanges,
      Set<DocumentVersionId> assocVersionsInMergeChanges,
      DocumentVersionId target);

  void deleteIntroducedByChanges(Set<DocumentVersionId> versions);
}
