package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;

/**
 * Both getters leave out unknown keys instead of mapping them to zero, so a missing key means no
 * count was recorded. getCountForDocument combines the counts across a document's versions.
 */
public interface DocumentVersionCountService {

  /**
   * Increments the counter for the given document version.
   *
   * @param documentVersionIds
   *     The document versions.
   */
  public void increment(final Set<DocumentVersionId> documentVersionIds);

  /**
   * Returns the counts for every document version. If a document version has
   * no count it is omitted so that the calling method can tell what entries
   * are unknown.
   *
   * @param documentVersionIds
   *     The document versions to be checked.
   * @return A count for every known document version.
   */
  public ImmutableMap<DocumentVersionId, Integer> getCount(
      final Set<DocumentVersionId> documentVersionIds);

  /**
   * Returns the combined counts for every document. If a document has no entry
   * nothing is returned.
   *
   * @param documentIds
   *     The documents to be checked.
   * @return A count for every known document.
   */
  public ImmutableMap<DocumentId, Integer> getCountForDocument(
      final Set<DocumentId> documentIds);
}
