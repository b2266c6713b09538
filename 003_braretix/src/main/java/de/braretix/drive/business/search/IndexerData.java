/*
 * Read-only lookups over drive data preloaded for one batch of documents, which the Solr loader
 * queries while building index documents. The document, folder, change and item lookups may return
 * null when an entry was not loaded; the path and visibility lookups return collections.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;

import org.jspecify.annotations.Nullable;

public interface IndexerData
{
  @Nullable
  DocumentVersionBO getCurrentDocumentVersion(DocumentId documentId);

  /**
   * The loader removes the given id from this result itself and keeps only entries that resolve to
   * folders.
   */
  ImmutableCollection<DocumentVersionId> getPath(DocumentVersionId documentVersionId);

  @Nullable
  FolderVersionBO getFolder(DocumentVersionId documentVersionId);

  /**
   * Accepts null, because the loader passes a version's first public change through unchecked.
   */
  @Nullable
  ChangeBO getChange(@Nullable DocumentVersionId firstPublicChange);

  ImmutableSet<Role> getVisibilities(final ItemId itemId, final StaticAction read);

  @Nullable
  DocumentBO getDocument(final DocumentId documentId);

  @Nullable
  ItemBO getItem(final ItemId itemId);
}
