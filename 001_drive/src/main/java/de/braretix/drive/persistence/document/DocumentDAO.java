/*
 * Declares document persistence operations, mostly taking sets of ids. They keep or repair each
 * document's link to its last and last public version, and read last versions, version numbers,
 * documents and per-item document ids. They also cover two-step deletion, metadata updates and a
 * cursor over every document id.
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

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.cursor.Cursor;

@ParametersAreNonnullByDefault
public interface DocumentDAO {

  void repairMissingLastVersionLink();

  void updateLastVersions(Set<DocumentId> documentIds);

  void repairMissingLastPublicVersionLink();

  void updateLastPublicVersions(Set<DocumentId> documentIds);

  /**
   * An ImmutableBiMap rejects repeated values, so no two documents in the result can share a
   * version id; publishedFilter chooses between last and last public versions.
   */
  @Nonnull
  ImmutableBiMap<DocumentId, DocumentVersionId> getLastVersions(
      Set<DocumentId> documentIds, PublishedFilter publishedFilter);

  @Nonnull
  ImmutableMap<DocumentId, Integer> getLastVersionNumbers(
      Set<DocumentId> documentIds);

  void prepareDelete(Set<DocumentId> documentIds);

  void deleteFinally(Set<DocumentId> documentIds);

  /**
   * Both texts are nullable; when both are null, DocumentDAOImpl skips the update.
   */
  void updateMetadata(
      DocumentId documentId,
      @Nullable String newDesc,
      @Nullable String newTags);

  @Nonnull
  ImmutableMap<DocumentId, DocumentBO> getDocumentsById(
      Set<DocumentId> ids);

  /**
   * The result is a set multimap, so an item may map to several documents and duplicate pairs
   * collapse.
   */
  @Nonnull
  ImmutableSetMultimap<ItemId, DocumentId> getDocumentIdsPerItems(
      Set<ItemId> items);

  void unlinkLastVersionUpdatedByChanges(Set<DocumentVersionId> changeIds);

  void unlinkLastPublishedVersionUpdatedByChanges(
      Set<DocumentVersionId> changeIds);

  void deleteAllWithoutVersions();

  void prepareDeleteItem(ItemId id);

  /**
   * Stream all document id's. As long as this stream is open, it blocks a
   * connection from the connection pool!
   *
   * @return Stream of all DocumentIds
   */
  @Nonnull
  Cursor<DocumentId> streamAllDocumentId();

}
