/*
 * Decides whether a document version goes into the search index. The decision rests on the
 * searchability of the type of item that owns the version and on whether the version is a file or
 * a folder.
 */
package de.braretix.drive.batch.search;

import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SearchUtils {

  private SearchUtils() {
  }

  /**
   * check if a document should be indexed
   *
   * @param documentVersion the document
   * @return whether or not this document should be indexed for search
   */
  public static boolean isSearchable(@Nullable final DocumentVersionBO documentVersion) {
    if (documentVersion == null) {
      return false;
    }

    // Searchability comes from the owning item's type, not from the document itself.
    final ItemType.Searchability searchability = documentVersion.getItemId().getType().getSearchability();

    return documentVersion.accept(new DocumentVersionBO.Visitor<Boolean>() {
      @Override
      @Nonnull
      public Boolean visit(final FileVersionBO file) {
        switch (searchability) {
          case FULL:
            return true;
          // Files are filtered only by MIME prefix: under DOCUMENTS_ONLY an image/png or video/mp4
          // file is skipped, while application/pdf is indexed.
          case DOCUMENTS_ONLY: {
            final String mimeType = file.getMimeType();
            return !mimeType.startsWith("image") && !mimeType.startsWith("video");
          }
          // Any other searchability excludes every file.
          default:
            return false;
        }
      }


      @Override
      @Nonnull
      public Boolean visit(final FolderVersionBO folder) {
        // Folders are indexed only under FULL, so items marked DOCUMENTS_ONLY contribute files but
        // no folders.
        return searchability == ItemType.Searchability.FULL;
      }
    });
  }
}
