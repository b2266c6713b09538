/*
 * Describes where a document sits: the folders along its path, the item that owns them, and the id
 * of the entry the path leads to.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.Iterables;

import de.braretix.drive.common.document.model.DocumentListEntryId;

import java.util.List;

public class DocumentPath {

  /**
   * Typed as any DocumentListEntryId; the two-argument constructor fills it with a
   * DocumentVersionId.
   */
  private final DocumentListEntryId<?> _documentVersionId;
  private final List<Folder> _path;
  private final Item _rootItem;

  /**
   * Uses the last folder's version id, so the list must not be empty: Guava's Iterables.getLast
   * throws NoSuchElementException on an empty list.
   */
  public DocumentPath(final List<Folder> path, final Item rootItem) {
    this(path, rootItem, Iterables.getLast(path).getVersionId());
  }

  public DocumentPath(
      final List<Folder> path,
      final Item rootItem,
      final DocumentListEntryId<?> documentVersionId) {
    _path = path;
    _documentVersionId = documentVersionId;
    _rootItem = rootItem;
  }

  public DocumentListEntryId<?> getDocumentVersionId() {
    return _documentVersionId;
  }

  public List<Folder> getPath() {
    return _path;
  }

  public Item getRootItem() {
    return _rootItem;
  }
}
