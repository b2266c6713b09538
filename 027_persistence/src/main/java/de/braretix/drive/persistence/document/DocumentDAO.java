/*
 * Declares persistence for documents and for the links from each document to its last version and
 * last public version. The repair and update methods rebuild those links, and the unlink methods
 * take change ids rather than document ids. Deletion is offered as two calls, prepareDelete and
 * deleteFinally, each on a set of ids.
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

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentDAO {

  /**
   * Restores missing links from documents to their last version.
   */
  void repairMissingLastVersionLink();

  void updateLastVersions(Set<DocumentId> documentIds);

  /**
   * Restores missing links from documents to their last public version.
   */
  void repairMissingLastPublicVersionLink();

  void updateLastPublicVersions(Set<DocumentId> documentIds);

  /**
   * Returned as a BiMap, so each version id maps back to exactly one document id; the filter
   * argument chooses which last version is read.
   */
  @Nonnull
  ImmutableBiMap<DocumentId, DocumentVersionId> getLastVersions(Set<DocumentId> documentIds,
      PublishedFilter filter);

  @Nonnull
  ImmutableMap<DocumentId, Integer> getLastVersionNumbers(Set<DocumentId> documentIds);

  void prepareDelete(Set<DocumentId> idsToDelete);

  void deleteFinally(Set<DocumentId> idsToDelete);

  /**
   * Either name or description may be passed as null.
   */
  void updateMetadata(DocumentId id, @Nullable String name, @Nullable String description);

  @Nonnull
  ImmutableMap<DocumentId, DocumentBO> getDocumentsById(Set<DocumentId> ids);

  @Nonnull
  ImmutableSetMultimap<ItemId, DocumentId> getDocumentIdsPerItems(Set<ItemId> ids);

  void unlinkLastVersionUpdatedByChanges(Set<DocumentVersionId> changeIds);

  void unlinkLastPublishedVersionUpdatedByChanges(ImmutableSet<DocumentVersionId> changeIds);

  void deleteAllWithoutVersions();
}
