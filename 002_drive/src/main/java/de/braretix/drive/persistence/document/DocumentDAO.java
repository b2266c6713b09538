package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;

import org.apache.ibatis.cursor.Cursor;
import org.jspecify.annotations.Nullable;

public interface DocumentDAO {
  /**
   * Sets last_version_id to the highest version for every document whose link is null.
   */
  void repairMissingLastVersionLink();

  /**
   * Documents without any version end with last_version_id null.
   */
  void updateLastVersions(Set<DocumentId> documentIds);

  /**
   * Returns a mapping from document ids to their last versions.
   */
  ImmutableBiMap<DocumentId, DocumentVersionId> getLastVersions(Set<DocumentId> ids);

  /**
   * Returns the last version of the document.
   */
  DocumentVersionId getLastVersion(DocumentId documentId);

  /**
   * Documents without a last version are missing from the map.
   */
  ImmutableMap<DocumentId, Integer> getLastVersionNumbers(Set<DocumentId> ids);

  /**
   * Prepares a list of documents for deletion by removing their last_version_id.
   */
  void prepareDelete(Set<DocumentId> ids);

  void deleteFinally(Set<DocumentId> ids);

  /**
   * With null tags the document is left unchanged.
   */
  void updateMetadata(DocumentId documentId, @Nullable String tags);

  /**
   * Only non-null values are written. If both are null, nothing is updated.
   */
  void updateMetadata(DocumentId documentId, @Nullable String newDesc, @Nullable String newTags);

  ImmutableMap<DocumentId, DocumentBO> getDocumentsById(Set<DocumentId> ids);

  ImmutableSetMultimap<ItemId, DocumentId> getDocumentIdsPerItems(Set<ItemId> items);

  void unlinkLastVersionUpdatedByChanges(Set<DocumentVersionId> ids);

  /**
   * Deletes documents that have no row in document_version.
   */
  void deleteAllWithoutVersions();

  /**
   * Removes the last version link of all documents that have versions
   * in changes of the item.
   */
  void prepareDeleteItem(ItemId id);

  /**
   * Returns the IDs of all documents whose item is neither deleted nor a chat, entity, workstream message or wiki item,
   * newest first. Since it returns all matching document IDs in the database, it should be used with caution.
   */
  Cursor<DocumentId> streamAllSearchableDocumentIds();
}
