/*
 * Event carrying the ids of documents whose metadata changed, built from one id or a set and
 * always exposed as an immutable set.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.util.Set;

public class DocumentMetadataChangedEvent extends AbstractImmutableEqualsObject {

  private final ImmutableSet<DocumentId> _documentIds;

  public DocumentMetadataChangedEvent(final DocumentId documentId) {
    this(ImmutableSet.of(documentId));
  }

  /**
   * The superclass receives the set as given, while the field keeps an ImmutableSet.copyOf of it,
   * so later changes to the caller's set do not reach getDocumentIds; a null element throws
   * NullPointerException.
   */
  public DocumentMetadataChangedEvent(final Set<DocumentId> documentIds) {
    super(documentIds);
    _documentIds = ImmutableSet.copyOf(documentIds);
  }

  public ImmutableSet<DocumentId> getDocumentIds() {
    return _documentIds;
  }
}
