/*
 * Read view of a drive search hit: the document id, its version id and its parent folder ids.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.Nonnull;

public interface SolrResultDocument {

  public @Nonnull DocumentId getId();

  public @Nonnull DocumentVersionId getDocumentVersionId();

  public @Nonnull ImmutableSet<DocumentId> getParentFolderIds();
}
