package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Lookups report unknown IDs in different ways. getDocument returns null, and
 * getDocumentIdsOfVersions leaves out versions that cannot be resolved. Callers of the bulk method
 * should compare the result keys with the requested set rather than expect one entry per ID.
 * isDeleted accepts either a document or a version ID.
 */
public interface DocumentService {

  /**
   * Returns the document IDs of the given document version IDs. The returned
   * map only contains an ID for every document version which could be resolved
   * to a document.
   *
   * @param documentVersionIds
   *     The requested document version IDs.
   * @return An optional document ID by document version ID.
   */
  public ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(
      final Set<DocumentVersionId> documentVersionIds);

  /**
   * Returns a document.
   *
   * @param documentId
   *     The requested document ID.
   * @return The requested document, or {@code null} if the document is
   * not known.
   */
  public @Nullable DocumentBO getDocument(DocumentId documentId);

  /**
   * Returns the documents.
   *
   * @param documentIds
   *     The requested document IDs.
   * @return The requested documents.
   */
  public ImmutableMap<DocumentId, DocumentBO> getDocumentsById(
      Set<DocumentId> documentIds);

  /**
   * Checks if the document is deleted.
   *
   * @param documentId
   *     The ID of the document to be checked.
   * @return True if the document is deleted.
   */
  public boolean isDeleted(DocumentId documentId);

  /**
   * Checks if the document is deleted.
   *
   * @param documentVersionId
   *     The ID of the document version to be checked.
   * @return True if the document is deleted.
   */
  public boolean isDeleted(DocumentVersionId documentVersionId);

  /**
   * Streams all document IDs which should be indexed in the search.
   *
   * @return All relevant document IDs.
   */
  public Stream<DocumentId> streamAllSearchableDocumentIds();
}
