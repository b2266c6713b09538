package de.braretix.drive.business.document;

import de.braretix.drive.common.document.model.AdjacentDocuments;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentSortParams;

/**
 * Neither method throws for access denial or list ends. Callers must handle a null list when
 * access is denied, and null previous or next IDs at either end. The sort parameters decide which
 * documents count as adjacent.
 */
public interface DocumentListService {

  /**
   * Returns the current document list as well as the previous and next
   * document list.
   *
   * @param documentId
   *     The requested document ID.
   * @param sortParams
   *     The sorting parameters.
   * @return The current document lists. May be {@code null} if the user may
   * not access the document.
   * @exception UnknownResourceBusinessException
   *     If the document is unknown.
   */
  public DocumentListBO getCurrentDocumentList(
      DocumentId documentId,
      DocumentSortParams sortParams);

  /**
   * Returns the previous and next doc. IDs. If there are no previous or next
   * document the ID will be {@code null}.
   *
   * @param documentId
   *     The requested document ID.
   * @param sortParams
   *     The sorting parameters.
   * @return The adjacent document IDs.
   */
  public AdjacentDocuments getPreviousAndNextDocuments(DocumentId documentId,
      DocumentSortParams sortParams);
}
