/*
 * Wraps one resolved document version found by a search, together with a set of parent folder ids,
 * and exposes the document id, the version id and the version itself.
 */
package de.braretix.drive.business.search;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;

public class DocumentSearchResultEntryBO
{
  /**
   * Guava function used by DocumentSearchResultBO to map entries to their versions before
   * filtering for file versions.
   */
  public static final Function<DocumentSearchResultEntryBO, DocumentVersionBO> TO_DOCUMENT_VERSION_BO =
      new NullPermeableFunction<>()
      {
        @Override
        protected DocumentVersionBO applySafe(final DocumentSearchResultEntryBO input)
        {
          return input.getDocumentVersionBO();
        }
      };

  private final DocumentVersionBO _documentVersionBO;
  private final ImmutableSet<DocumentId> _parentFolderIds;

  public DocumentSearchResultEntryBO(
      final DocumentVersionBO documentVersionBO,
      final ImmutableSet<DocumentId> parentFolderIds)
  {
    _documentVersionBO = documentVersionBO;
    _parentFolderIds = parentFolderIds;
  }

  /**
   * Document id read from the wrapped version, whereas getVersionId returns that version's own id;
   * several versions of one document would share this value.
   */
  public DocumentId getId()
  {
    return _documentVersionBO.getDocumentId();
  }

  public DocumentVersionId getVersionId()
  {
    return _documentVersionBO.getId();
  }

  public ImmutableSet<DocumentId> getParentFolderIds()
  {
    return _parentFolderIds;
  }

  public DocumentVersionBO getDocumentVersionBO()
  {
    return _documentVersionBO;
  }
}
